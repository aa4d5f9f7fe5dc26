// Stand-in for the document engine's sample cell-edit dialog: edits a cell's text and answers the engine's request.
package com.valrofen.tgv.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import com.valrofen.tgv.lib.request.TGVRequest;
import com.valrofen.tgv.lib.request.TGVRequestExcelCellEdit;
import com.valrofen.tgv.lib.request.TGVRequestResultType;

public class RequestExcelCellEditDialog {
    private final AlertDialog dialog;
    private final EditText input;

    public RequestExcelCellEditDialog(Context context, final TGVRequest tgvRequest, final TGVRequestExcelCellEdit event) {
        input = new EditText(context);
        input.setText(event.getDefaultString());
        input.setSingleLine(!event.getMultiline());
        if (event.getMaxChar() > 0) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(event.getMaxChar())});
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(event.getCaption())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        event.setResponse(input.getText().toString());
                        event.setResult(TGVRequestResultType.ACCEPTED);
                        tgvRequest.notifyExcelCellEdit(event);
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
                        tgvRequest.notifyExcelCellEdit(event);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
