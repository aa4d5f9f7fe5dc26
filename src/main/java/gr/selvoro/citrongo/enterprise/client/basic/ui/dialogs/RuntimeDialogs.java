/*
 * Static helpers that build and show AlertDialogs and report the user's choice through one
 * OnDismissListener, null-checking it before each callback. The info, warning and error dialogs
 * have one button, labelled Close when critical and OK otherwise, and it returns the caller id and
 * the critical flag. The confirmation and new-version dialogs return a yes/no choice. The blocking
 * info dialog has no buttons and reports nothing. Each method shows its dialog at once and returns
 * nothing, so callers cannot dismiss it from code.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class RuntimeDialogs
{

    /**
     * Each display method calls only the callbacks that match its own buttons. onDialogCancelled
     * is fired only by dialogs that register a cancel listener: info, warning and confirmation.
     */
    public interface OnDismissListener
    {
        void onAlertDialogDismiss(int sender, boolean critical);

        void onConfirmDialogDismiss(boolean selectedYes);

        void onVersionDialogDismiss(boolean updateNow);

        void onDialogCancelled();
    }

    /**
     * A null title falls back to the localized INFO string. The dialog can be cancelled only when
     * isCancelable is true.
     */
    public static void displayInfo(Context context, String title, String text, boolean critical,
            int callerId, boolean isCancelable, final OnDismissListener onDismissListener)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (title == null)
        {
            dialog.setTitle(context.getResources().getString(R.string.INFO));
        }
        else
        {
            dialog.setTitle(title);
        }

        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setCancelable(isCancelable);

        // The caller id is returned unchanged through onAlertDialogDismiss, so one listener can
        // tell apart the dialogs it opened.
        final int sender = callerId;
        dialog.setPositiveButton(critical ? context.getResources().getString(R.string.CLOSE)
                : context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onAlertDialogDismiss(sender, critical);
                }
            }
        });

        // Fires only when the dialog is cancelled, not when the button is pressed. A button press
        // reports through onAlertDialogDismiss alone.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onDialogCancelled();
                }
            }
        });
        dialog.show();
    }

    /**
     * Like displayInfo, but with the WARNING default title and an alert icon, and it can always be
     * cancelled.
     */
    public static void displayWarning(Context context, String title, String text, boolean critical,
            int callerId, final OnDismissListener onDismissListener)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (title == null)
        {
            dialog.setTitle(context.getResources().getString(R.string.WARNING));
        }
        else
        {
            dialog.setTitle(title);
        }

        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(true);

        final int sender = callerId;
        dialog.setPositiveButton(critical ? context.getResources().getString(R.string.CLOSE)
                : context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onAlertDialogDismiss(sender, critical);
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onDialogCancelled();
                }
            }
        });
        dialog.show();
    }

    /**
     * Cannot be cancelled and has no cancel listener, so the single button is the user's only way
     * out and onDialogCancelled is never called.
     */
    public static void displayError(Context context, String title, String text, boolean critical,
            int callerId, final OnDismissListener onDismissListener)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (title == null)
        {
            dialog.setTitle(context.getResources().getString(R.string.ERROR));
        }
        else
        {
            dialog.setTitle(title);
        }

        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);

        final int sender = callerId;
        dialog.setPositiveButton(critical ? context.getResources().getString(R.string.CLOSE)
                : context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onAlertDialogDismiss(sender, critical);
                }
            }
        });
        dialog.show();
    }

    /**
     * Uses the localized YES and NO strings as button labels.
     */
    public static void displayConfirmation(Context context, String title, String text,
            final OnDismissListener onDismissListener, boolean isCancelable)
    {
        displayConfirmation(context, title, text, onDismissListener, isCancelable,
                context.getResources().getString(R.string.YES), context.getResources().getString(R.string.NO));
    }

    /**
     * Unlike the one-button dialogs, a null title gets no default here. Yes reports true, No
     * reports false, and a cancel, possible only when isCancelable is true, reports
     * onDialogCancelled instead.
     */
    public static void displayConfirmation(Context context, String title, String text,
            final OnDismissListener onDismissListener, boolean isCancelable, String yesButtonText, String noButtonText)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_menu_help);
        dialog.setCancelable(isCancelable);

        dialog.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onConfirmDialogDismiss(true);
                }
            }
        });

        dialog.setNegativeButton(noButtonText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onConfirmDialogDismiss(false);
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onDialogCancelled();
                }
            }
        });
        dialog.show();
    }

    /**
     * Always offers the later option.
     */
    public static void displayNewVersionAvailable(Context context, String title, String text,
            final OnDismissListener onDismissListener)
    {
        displayNewVersionAvailable(context, title, text, onDismissListener, true);
    }

    /**
     * Cannot be cancelled. When showGetItLaterOption is false the only button is get-it-now, so
     * the listener can only receive true.
     */
    public static void displayNewVersionAvailable(Context context, String title, String text,
            final OnDismissListener onDismissListener, boolean showGetItLaterOption)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);

        dialog.setPositiveButton(context.getResources().getString(R.string.GET_IT_NOW), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (onDismissListener != null)
                {
                    onDismissListener.onVersionDialogDismiss(true);
                }
            }
        });

        if (showGetItLaterOption)
        {
            dialog.setNegativeButton(context.getResources().getString(R.string.LATER), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (onDismissListener != null)
                    {
                        onDismissListener.onVersionDialogDismiss(false);
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * No buttons, not cancelable and no listener, and the shown dialog is not returned, so nothing
     * here can close it.
     */
    public static void displayBlockingInfo(Activity context, String title, String text)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (title == null)
        {
            dialog.setTitle(context.getResources().getString(R.string.INFO));
        }
        else
        {
            dialog.setTitle(title);
        }

        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setCancelable(false);

        dialog.show();
    }

}
