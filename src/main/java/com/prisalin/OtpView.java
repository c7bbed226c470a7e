package com.prisalin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.smart.customviews.SmartEditText;

/**
 * Class: OtpView
 * <br/>
 * This class implements an all-in-one control for processing user-input OTPs.
 * As such, the View does not require the usage of any outside controls.<br/>
 * <br/><br/>
 * For more customized configurations, custom parameters may be configured via
 * an XML file with the following layout:<br/>
 * <ol>
 * <li>otpTextColor</li>
 * <li>otpInputType</li>
 * <li>otpText</li>
 * <li>otpBackgroundColor</li>
 * </ol>
 * <p/>
 * Note: If you do not wish to configure these attributes, simply remove them
 */
public class OtpView extends LinearLayout {

    /**
     * Globals
     **/
    private SmartEditText mOtpOneField, mOtpTwoField, mOtpThreeField, mOtpFourField;
    /**
     * Set only by the focus listener, so it is null until a field has gained focus. The text
     * watcher acts only on a change to this field; the key listener runs only on a focused field.
     */
    private SmartEditText mCurrentlyFocusedEditText;

    /**
     * Inflates the view.
     *
     * @param context instance of the parent activity creating the View
     */
    public OtpView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Inflates the view.
     *
     * @param context instance of the parent activity creating the View
     * @param attrs   XmlAttribute set for this View
     */
    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Inflates the view.
     *
     * @param context  instance of the parent activity creating the View
     * @param attrs    XmlAttribute set for this View
     * @param defStyle Integer relating to the stylization of the View
     */
    public OtpView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Inflates the XML layout and styles the fields from the given attributes.
     *
     * @param attrs XmlAttributeSet for the View as located in the XML layout
     */
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OtpView);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the children, which lets the findViewById
        // calls below succeed.
        inflater.inflate(R.layout.o2_otpview_layout, this);

        /** Instantiate Edit Texts **/
        mOtpOneField = (SmartEditText) findViewById(R.id.otp_one_edit_text);
        mOtpTwoField = (SmartEditText) findViewById(R.id.otp_two_edit_text);
        mOtpThreeField = (SmartEditText) findViewById(R.id.otp_three_edit_text);
        mOtpFourField = (SmartEditText) findViewById(R.id.otp_four_edit_text);

        // All attribute reads happen inside this call, because the TypedArray must not be used
        // after recycle.
        styleEditTexts(a);
        /** Recycle the TypedArray since we are done configuring attributes **/
        a.recycle();
    }

    /**
     * Combines all values of each individual EditText in to one String value
     *
     * @return String value of OTP entered by the user to the View
     */
    private String makeOTP() {
        StringBuilder builder = new StringBuilder();
        builder.append(mOtpOneField.getText().toString());
        builder.append(mOtpTwoField.getText().toString());
        builder.append(mOtpThreeField.getText().toString());
        builder.append(mOtpFourField.getText().toString());

        return builder.toString();
    }

    /**
     * @return boolean corresponding to whether or not the current OTP entered by
     * the user is valid (length == 4)
     */
    public boolean hasValidOTP() {
        String otp = makeOTP();
        return otp.length() == 4;
    }

    /**
     * @return String value of the OTP currently entered by the user
     */
    public String getOTP() {
        return makeOTP();
    }

    /**
     * Method is used to set an OTP to the View. The OTP must be 4 characters in length,
     * and must correspond to the INPUT_TYPE specified in #otpInputType in the XML
     * layout used to inflate this View</br></br>
     * <p/>
     * If #otpInputType is set to number, then the OTP param
     * must consist of only digits.
     *
     * @param otp String value corresponding to the OTP you wish to set
     */
    public void setOTP(String otp) {

        /** Check for input correctness **/
        if (otp.length() != 4) {
            Log.e("OTPView", "Invalid otp param");
            return;
        }

        // The digit check runs only when the input type is exactly TYPE_CLASS_NUMBER. A number
        // type with flags, such as number plus password, skips it.
        if (mOtpOneField.getInputType() == InputType.TYPE_CLASS_NUMBER && !otp.matches("[0-9]+")) {
            Log.e("OTPView", "OTP doesn't match INPUT TYPE");
            return;
        }

        // Each setText fires the text watcher, which acts only when the changed field is the one
        // that has focus.
        mOtpOneField.setText(String.valueOf(otp.charAt(0)));
        mOtpTwoField.setText(String.valueOf(otp.charAt(1)));
        mOtpThreeField.setText(String.valueOf(otp.charAt(2)));
        mOtpFourField.setText(String.valueOf(otp.charAt(3)));
    }

    /**
     * Sets stylization for all EditText fields.</br></br>
     * <p/>
     * otpTextColor and otpBackgroundColor can both be set with a desired resource color
     * (an xml color profile resource). If otpBackgroundColor is set, it is used as the
     * background of each EditText; otherwise each background is tinted with the text
     * color.</br></br>
     * <p/>
     * By default, the text color is black for all EditText instances.
     *
     * @param a TypedArray passed from init #init(AttributeSet)
     */
    private void styleEditTexts(TypedArray a) {

        /** Set all EditText fields' color and background if specified **/
        int proposedColor = a.getColor(R.styleable.OtpView_otpTextColor, Color.BLACK);
        // Default 0 means "not set". A fully transparent background colour therefore also falls
        // back to tinting with the text colour.
        int proposedBackgroundColor = a.getColor(R.styleable.OtpView_otpBackgroundColor, 0);

        if (a.getColor(R.styleable.OtpView_otpBackgroundColor, 0) != 0) {
            mOtpOneField.setBackgroundColor(proposedBackgroundColor);
            mOtpTwoField.setBackgroundColor(proposedBackgroundColor);
            mOtpThreeField.setBackgroundColor(proposedBackgroundColor);
            mOtpFourField.setBackgroundColor(proposedBackgroundColor);
        } else {
            // mutate() gives each field its own drawable state, so the filter does not spread to
            // other views sharing the same background resource.
            mOtpOneField.getBackground().mutate().setColorFilter(proposedColor, PorterDuff.Mode.SRC_ATOP);
            mOtpTwoField.getBackground().mutate().setColorFilter(proposedColor, PorterDuff.Mode.SRC_ATOP);
            mOtpThreeField.getBackground().mutate().setColorFilter(proposedColor, PorterDuff.Mode.SRC_ATOP);
            mOtpFourField.getBackground().mutate().setColorFilter(proposedColor, PorterDuff.Mode.SRC_ATOP);
        }

        mOtpOneField.setTextColor(proposedColor);
        mOtpTwoField.setTextColor(proposedColor);
        mOtpThreeField.setTextColor(proposedColor);
        mOtpFourField.setTextColor(proposedColor);

        setEditTextInputStyle(a);
    }

    /**
     * Sets the input type for all EditTexts and sets all necessary text watchers for
     * automatically processing user input. If #otpText is non-null, then the OTPView
     * of each EditText instance will be populated automatically with the corresponding
     * subsection of text if #otpText is exactly 4 characters long.<br/><br/>
     * <p/>
     * Private focus listeners are added to each EditText instance in order to keep track
     * of which text field the user is editing. For defensive purposes, we add a listener
     * which sets the cursor always to the end of the field.<br/>
     * Note: If the user selects a field to modify with one character, the cursor will be
     * placed after the character in the field. This avoids the problem of the user having
     * to manually press backspace to remove the character if they wish to replace it.<br/><br/>
     *
     * @param a TypedArray passed from init #init(AttributeSet)
     */
    private void setEditTextInputStyle(TypedArray a) {

        // Without the attribute the fields keep the input type of the layout.
        int InputTypeAttr = a.getInt(R.styleable.OtpView_otpInputType, mOtpOneField.getInputType());
        mOtpOneField.setInputType(InputTypeAttr);
        mOtpTwoField.setInputType(InputTypeAttr);
        mOtpThreeField.setInputType(InputTypeAttr);
        mOtpFourField.setInputType(InputTypeAttr);

        /** Setting default text if specified **/
        String otpText = a.getString(R.styleable.OtpView_otpText);
        if (!TextUtils.isEmpty(otpText)) {
            // Default text of any length other than exactly 4 is silently ignored.
            if (otpText.length() == 4) {
                mOtpOneField.setText(String.valueOf(otpText.charAt(0)));
                mOtpTwoField.setText(String.valueOf(otpText.charAt(1)));
                mOtpThreeField.setText(String.valueOf(otpText.charAt(2)));
                mOtpFourField.setText(String.valueOf(otpText.charAt(3)));
            }
        }

        // The listeners are attached only after the default text is set. That text therefore
        // triggers no focus moves while no field has focus yet.
        setFocusListener();
        setOnTextChangeListener();
    }

    /**
     * Adds focus listeners to each EditText instance in order to track the
     * current OTPView the user is modifying. This focus listener will aid in
     * correctly moving the cursor to the last position each time the EditText
     * is selected.
     */
    private void setFocusListener() {

        OnFocusChangeListener listener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                /** Set the current view **/
                mCurrentlyFocusedEditText = (SmartEditText) view;
                mCurrentlyFocusedEditText.setSelection(mCurrentlyFocusedEditText.getText().length());
            }
        };

        mOtpOneField.setOnFocusChangeListener(listener);
        mOtpTwoField.setOnFocusChangeListener(listener);
        mOtpThreeField.setOnFocusChangeListener(listener);
        mOtpFourField.setOnFocusChangeListener(listener);
    }

    /**
     * Method binds a touch listener to each EditText's OnTouchListener callback
     * in order to intercept any touch events. If a touch is detected by any one
     * of the EditText instances, the keyboard associated with that field will be
     * immediately hidden.
     *
     * NOTE: This functionality only disables a soft keyboard input option;
     * hardware input such as a physical keypad is not affected.</br></br>
     *
     * USAGE: Simply call the OtpView's method `disableKeypad` on your Activity
     * or Fragment to disable the soft keyboard view. If you wish to re-enable
     * the soft keyboard, call `enableKeypad`. By default, the soft keyboard
     * will be available for user interaction.
     */
    public void disableKeypad() {
        OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The event is passed to the field itself so it still takes focus and places the
                // cursor. Returning true then stops the normal handling that would show the
                // keyboard.
                view.onTouchEvent(event);

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        };

        mOtpOneField.setOnTouchListener(listener);
        mOtpTwoField.setOnTouchListener(listener);
        mOtpThreeField.setOnTouchListener(listener);
        mOtpFourField.setOnTouchListener(listener);
    }

    /**
     * Method replaces the OnTouchListener callback for each EditText instance
     * with one that does not consume touches, allowing the user to re-enter the
     * soft keyboard for the specified EditText objects.
     */
    public void enableKeypad() {
        OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false restores normal touch handling, so the keyboard shows again.
                return false;
            }
        };

        mOtpOneField.setOnTouchListener(listener);
        mOtpTwoField.setOnTouchListener(listener);
        mOtpThreeField.setOnTouchListener(listener);
        mOtpFourField.setOnTouchListener(listener);
    }

    /**
     * Method returns a reference to the EditText instance which was last focused by the user.
     *
     * @return SmartEditText reference
     */
    public EditText getCurrentFoucusedEditText() {
        // Null until a field has been focused.
        return mCurrentlyFocusedEditText;
    }

    /**
     * Method sets a TextWatcher instance to each EditText. When the user has
     * filled the first EditText, the focus automatically shifts to the second
     * EditText. Upon filling the number 4 EditText, the keyboard will be dismissed
     * automatically.
     */
    private void setOnTextChangeListener() {

        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                System.out.println();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                System.out.println();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A change to a field without focus (as setOTP makes) leaves focus where it is.
                if (mCurrentlyFocusedEditText == null || s != mCurrentlyFocusedEditText.getText()) {
                    return;
                }
                // move to the next field, hide the keyboard on the last one, or move back when emptied
                if (mCurrentlyFocusedEditText.getText().length() >= 1 && mCurrentlyFocusedEditText != mOtpFourField) {
                    // The next field is found by focus search, so it depends on the layout order
                    // of the fields.
                    mCurrentlyFocusedEditText.focusSearch(View.FOCUS_RIGHT).requestFocus();
                } else if (mCurrentlyFocusedEditText.getText().length() >= 1 && mCurrentlyFocusedEditText == mOtpFourField) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                } else if (mCurrentlyFocusedEditText.getText().toString().length() <= 0 && mCurrentlyFocusedEditText.getSelectionStart() <= 0 && mCurrentlyFocusedEditText != mOtpOneField) {
                    mCurrentlyFocusedEditText.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        };

        mOtpOneField.addTextChangedListener(listener);
        mOtpTwoField.addTextChangedListener(listener);
        mOtpThreeField.addTextChangedListener(listener);
        mOtpFourField.addTextChangedListener(listener);

        // delete in an empty field moves focus to the previous field
        OnKeyListener onKeyListener = new OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Delete on an already empty field changes no text, so afterTextChanged never
                // fires. This key check moves focus back in that case.
                if (KeyEvent.KEYCODE_DEL == keyCode) {
                    if (mCurrentlyFocusedEditText.getText().toString().length() <= 0 && mCurrentlyFocusedEditText.getSelectionStart() <= 0 && mCurrentlyFocusedEditText != mOtpOneField) {
                        mCurrentlyFocusedEditText.focusSearch(View.FOCUS_LEFT).requestFocus();
                    }
                }
                // Returning false lets the field still process the key itself.
                return false;
            }
        };

        mOtpOneField.setOnKeyListener(onKeyListener);
        mOtpTwoField.setOnKeyListener(onKeyListener);
        mOtpThreeField.setOnKeyListener(onKeyListener);
        mOtpFourField.setOnKeyListener(onKeyListener);
    }

    /**
     * Method simulates a DELETE button press in the event that the standard
     * delete button is no longer providing appropriate functionality.
     * <br/><br/>
     * <p/>
     * <p/>
     * USAGE: Simply call this method as part of a button's
     * (or other view) onClick callback
     */
    public void simulateDeletePress() {
        // Only the focused field is cleared, and nothing before a field has focus. The empty text
        // with the cursor at 0 then makes the text watcher move focus to the previous field.
        if (mCurrentlyFocusedEditText != null) {
            mCurrentlyFocusedEditText.setText("");
        }
    }
}
