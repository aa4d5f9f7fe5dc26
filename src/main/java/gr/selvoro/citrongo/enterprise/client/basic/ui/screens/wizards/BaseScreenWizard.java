package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;

/**
 * Base class for any wizard class to derive from.
 * 
 */
public abstract class BaseScreenWizard implements ScreenWizard
{

    /**
     * Listener that passes view command completion to current page.
     */
    protected static View.OnClickListener _buttonClickListener = new View.OnClickListener()
    {

        // Routing depends on the clicked view's tag, which must be a String or the cast throws
        // ClassCastException. "NEXT" goes to nextPressed, "BACK" goes to backPressed, and any
        // other tag is passed to commandPressed as is. The listener is static, so it always
        // targets whichever page is in mCurrentPage.
        @Override
        public void onClick(final View v)
        {
            // Clicks on untagged views, or clicks made while no page is current, are ignored.
            if (v != null && v.getTag() != null && mCurrentPage != null)
            {
                // pass the event to the current page for process
                if (StringUtils.equals("NEXT", (String) v.getTag()))
                {
                    mCurrentPage.nextPressed();
                }
                else if (StringUtils.equals("BACK", (String) v.getTag()))
                {
                    mCurrentPage.backPressed();
                }
                else
                {
                    mCurrentPage.commandPressed((String) v.getTag());
                }
            }
        }
    };

    /**
     * Helper class to watch the entered data on screen fields.
     * 
     */
    public static class InputFieldTextWatcher implements TextWatcher
    {

        /**
         * The watched view's tag must hold the field name as a String. That name becomes the key
         * in mInputFieldsDataStorage.
         */
        private TextView _inputView;

        /**
         * Constructs with view to watch.
         * 
         * @param watchView
         *        view to watch in text changes.
         */
        public InputFieldTextWatcher(final TextView watchView)
        {
            _inputView = watchView;
        }

        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        /**
         * This reads the whole current text of the view, not the changed slice in s, and
         * overwrites the earlier value. Clearing a field stores "", which later counts as not
         * entered. Nothing is stored or checked while the storage bundle is null.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // get input field name from user tag
            String inputFieldName = (String) _inputView.getTag();
            String inputFieldValue = _inputView.getText().toString();

            // put input value to storage
            if (mInputFieldsDataStorage != null)
            {
                mInputFieldsDataStorage.putString(inputFieldName, inputFieldValue);

                // check if all required fields are entered
                checkIfAllRequiredFieldsAreEntered();
            }
        }
    }

    protected static View mInflatedLayout; // default view

    /**
     * These fields are static, so every wizard instance shares one storage, one set of required
     * fields and one current page.
     */
    protected static Bundle mInputFieldsDataStorage; // bundle to store field
                                                     // values that have been
                                                     // modified by the user

    protected static HashMap<String, String> mRequiredPageFields; // list of
                                                                  // pages sub
                                                                  // fields to
                                                                  // validate
                                                                  // before
                                                                  // enabled user
                                                                  // to go next
                                                                  // page
    protected static HashMap<String, String> _inputFieldsInitialValues; // list
                                                                        // of
                                                                        // initial
                                                                        // field
                                                                        // values

    protected static ScreenWizard mWizardInstance; // the static instance of
                                                   // the wizard

    protected static WizardEvents mCompletionHandler; // completion handler

    protected static ScreenWizardPage mCurrentPage; // current wizard page

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard#setInitialValuesStorage(java.util.HashMap)
     */
    public void setInitialValuesStorage(final HashMap<String, String> initialValues)
    {
        _inputFieldsInitialValues = initialValues;
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard#screenOrientationChange()
     */
    public void screenOrientationChange()
    {
        // subclasses should do stuff here
    }

    /**
     * @see gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard#backKeyPressed()
     */
    public void backKeyPressed()
    {
        // subclasses should do stuff here
    }

    /**
     * Checks whether user has entered values to required fields on wizard page.
     */
    protected static void checkIfAllRequiredFieldsAreEntered()
    {
        // assign to true
        boolean fieldsCompleted = true;

        // check if valid
        if (mRequiredPageFields == null || mInputFieldsDataStorage == null)
        {
            // call helper to notify page
            mCurrentPage.allFieldsEntered(true);
            return;
        }

        // no fields
        if (mRequiredPageFields.size() == 0)
        {
            // call helper to notify page
            mCurrentPage.allFieldsEntered(true);
            return;
        }

        // check all required fields name if exist in bundle
        for (String requiredFieldName : mRequiredPageFields.keySet())
        {
            if (!mInputFieldsDataStorage.containsKey(requiredFieldName))
            {
                fieldsCompleted = false;
                break;
            }

            // get data
            String requiredFieldValue = mInputFieldsDataStorage.getString(requiredFieldName);

            if (requiredFieldValue == null)
            {
                fieldsCompleted = false;
                break;
            }

            if (requiredFieldValue.length() == 0)
            {
                fieldsCompleted = false;
                break;
            }
        }

        // call helper to notify page
        mCurrentPage.allFieldsEntered(fieldsCompleted);
    }

    //
    // ANIMATIONS
    protected static Animation inFromRightAnimation()
    {
        // RELATIVE_TO_PARENT 1.0 means one full parent width. This slides the view from just off
        // the right edge to its place over 300 ms, speeding up as it goes. The other three
        // animations use the same timing with mirrored start and end points.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    protected static Animation outToLeftAnimation()
    {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    protected static Animation inFromLeftAnimation()
    {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, +0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    protected static Animation outToRightAnimation()
    {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Get static wizard instance.
     * 
     * @return wizard instance
     */
    protected static ScreenWizard getWizardInstance()
    {
        return mWizardInstance;
    }

}
