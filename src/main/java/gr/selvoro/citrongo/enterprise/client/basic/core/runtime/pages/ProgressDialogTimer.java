package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.app.Activity;
import android.os.CountDownTimer;

import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.ProgressDialogFragment;

/**
 * Ticks do nothing; when the timer ends it may show a progress dialog for the page.
 */
class ProgressDialogTimer extends CountDownTimer {

    final HTMLHostPage hostPage;

    ProgressDialogTimer(
            final HTMLHostPage hostPage,
            final long millisInFuture,
            final long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.hostPage = hostPage;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    /* shows a progress dialog if the page is still loading when the timer ends */
    @Override
    public void onFinish() {
        // Shown only while the page is loading, no dialog exists yet and the page is not dying.
        // _context must be an Activity.
        if (hostPage._isLoading) {
            if (hostPage.progress == null) { //if there isn't a progress dialog
                if (!hostPage._pageIsDying) { //if hosting page isn't dying
                    hostPage.progress = ProgressDialogFragment.newInstance();
                    hostPage.progress.setOnDismissListener(new ProgressDismissListener());
                    hostPage.progress.show(((Activity) hostPage._context).getFragmentManager(), "dialog_progress");
                }
            }
        }
    }
}
