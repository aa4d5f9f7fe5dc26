package gr.selvoro.citrongo.enterprise.client.basic.ui.utils;

/**
 * How configuration download progress is shown, from the "DisplayProgressBar" custom
 * configuration option: NONE uses the plain progress indicator, SIMPLE and DETAIL the circular
 * progress rows.
 */
public enum ProgressBarView {
    NONE,
    SIMPLE,
    DETAIL
}
