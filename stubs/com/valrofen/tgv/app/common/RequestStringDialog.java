// Stand-in for the document engine's sample text-prompt dialog: asks for a string and answers the engine's request.
package com.valrofen.tgv.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.valrofen.tgv.lib.request.TGVRequest;
import com.valrofen.tgv.lib.request.TGVRequestResultType;
import com.valrofen.tgv.lib.request.TGVRequestString;

public class RequestStringDialog {
    private final AlertDialog dialog;
    private final EditText input;

    public RequestStringDialog(Context context, final TGVRequest tgvRequest, final TGVRequestString event) {
        input = new EditText(context);
        input.setText(event.getDefaultString());
        input.setSingleLine(!event.getMultiline());
        if (event.getMaxChar() > 0) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(event.getMaxChar())});
        }
        if (event.getSecret()) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(event.getCaption())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        event.setResponse(input.getText().toString());
                        event.setResult(TGVRequestResultType.ACCEPTED);
                        tgvRequest.notifyString(event);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        event.setResult(TGVRequestResultType.REJECTED);
                        tgvRequest.notifyString(event);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
