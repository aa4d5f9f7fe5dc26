/*
 * Shows a form for naming and saving a bookmark, prefilled with the address passed in the intent
 * extras. Save passes the edited address, the name, an optional thumbnail decoded from the
 * byteArray extra and the appid extra to Bookmarks.addBookmark, then finishes with RESULT_OK.
 * Cancel finishes with RESULT_CANCELED. onResume and onPause report the activity's visibility to
 * GlobalApplicationContext.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.Bookmarks;

public class AddBookmark extends Activity {
    private Button _saveBookmark;
    private Button _cancelBookmark;
    private EditText _bookmarkName;
    private EditText _bookmarkAddress;
    String _appId;
    String addressValue="";
    Bitmap bitmap=null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bookmark);

        _saveBookmark = (Button) findViewById(R.id.save_bookmark);
        _cancelBookmark = (Button) findViewById(R.id.cancel_bookmark);
        _bookmarkName = (EditText) findViewById(R.id.bookmark_name);
        _bookmarkAddress = (EditText) findViewById(R.id.bookmark_address);


        // Set up front as the default, so leaving by the back key also reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
           // getString returns null for an absent key. A null address then shows as an empty
           // field, and a null appid is passed on unchanged.
           addressValue = extras.getString("address");
            _appId = extras.getString("appid");

        }
        // The thumbnail is optional. Without the extra, bitmap stays null and null is what
        // addBookmark receives.
        if (getIntent().hasExtra("byteArray")) {

             bitmap = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"), 0, getIntent().getByteArrayExtra("byteArray").length);

        }

        _bookmarkAddress.setText(addressValue);

        _cancelBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        _saveBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // Saves the field contents exactly as typed. No check is made, so an empty name or
             // address is passed on too.
             Bookmarks.addBookmark(_bookmarkAddress.getText().toString(), _bookmarkName.getText().toString(), bitmap, _appId);
                setResult(RESULT_OK);
                finish();

            }
        });


    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused below so the application context can track whether one of its
        // screens is in the foreground.
        GlobalApplicationContext.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalApplicationContext.activityPaused();
    }



}
