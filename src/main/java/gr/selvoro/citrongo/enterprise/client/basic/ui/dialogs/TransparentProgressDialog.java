/*
 * Dialog that cannot be cancelled and shows only a ProgressBar sized to its content, using
 * TransparentProgressDialogStyle. The bar is added in the constructor, so every instance is ready
 * to show.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class TransparentProgressDialog extends Dialog
{
    public TransparentProgressDialog(Context context)
    {
        super(context, R.style.TransparentProgressDialogStyle);
        this.setCancelable(false);
        this.addContentView(new ProgressBar(context),
                new ViewGroup.LayoutParams
                        (
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
        );
    }
}
