/*
 * Shows one text-like form field and keeps its model value in step with what the user enters.
 * onCreateView picks a mode by field type: date fields get a picker whose buttons write the value,
 * while other fields get an EditText whose watcher validates each edit into the error line. The
 * focus listener commits the text only when that error line is empty. For NumberType fields with
 * formats, typed digits fill a suggestion list, and tapping a suggestion sets the value. update()
 * redraws the views from the field's state, and onSaveInstanceState stores the keys that onCreate
 * uses to find the field again.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.customviews.NumericFormatUtil;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.reference.Formats;
import net.fenvedex.eform.model.type.CurrencyType;
import net.fenvedex.eform.model.type.DateType;
import net.fenvedex.eform.model.type.EmailType;
import net.fenvedex.eform.model.type.NumberBased;
import net.fenvedex.eform.model.type.NumberType;
import net.fenvedex.eform.model.type.PasswordType;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.PatternMatchUtil;
import net.fenvedex.eform.util.currency.CurrencyFieldDecorator;

public class TextFragment extends BaseFragment {

    /**
     * Bundle key for the formats list, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final static String FORMATS = "FORMATS";
    private TextField textField;
    private TextView fieldName, info, msgTextView;
    private View fieldNameUnderline, iconUnderline;
    private ImageView require, icon, visibleIcon;
    private EditText editText;
    private Button inputBtn, cancelBtn;

    /**
     * Suggestion formats matched against typed digits in afterTextChanged; for NumberType it is
     * the field's own list.
     */
    private ArrayList<Formats> formats;

    public TextFragment() {
    }

    @Override
    public void setField(AbstractField field) {
        this.textField = (TextField) field;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the field is looked up again from the three strings saved in
        // onSaveInstanceState, so these keys must match the ones written there.
        if (savedInstanceState != null)
            textField = (TextField) FieldUtil.searchField(savedInstanceState
                    .getString("resourceId"), savedInstanceState
                    .getString("fieldId"), savedInstanceState.getString("fieldValue"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.text_fragment, container, false);

        require = (ImageView) view.findViewById(R.id.require);
        fieldName = (TextView) view.findViewById(R.id.fieldName);
        fieldNameUnderline = (View) view.findViewById(R.id.fieldNameUnderline);

        icon = (ImageView) view.findViewById(R.id.icon);
        iconUnderline = (View) view.findViewById(R.id.iconUnderline);
        editText = (EditText) view.findViewById(R.id.editText);
        info = (TextView) view.findViewById(R.id.info);
        visibleIcon = (ImageView) view.findViewById(R.id.visibleIcon);
        // Dims the overlay icon to 150 of 255 alpha; update() shows it only while the field is
        // disabled.
        visibleIcon.getDrawable().setAlpha(150);

        msgTextView = (TextView) view.findViewById(R.id.errorMsg);

        final PatternMatchUtil patternMatchUtil = new PatternMatchUtil(getActivity());

        final ListView formatListView = (ListView) view.findViewById(R.id.formatList);

        final FormatAdapter formatAdapter = new FormatAdapter(getActivity());
        final NumericFormatUtil numericFormatUtil = new NumericFormatUtil();

        // 날짜
        final RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.dateLayout);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        inputBtn = (Button) view.findViewById(R.id.inputBtn);
        cancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        formatListView.setAdapter(formatAdapter);

        fieldName.setText(textField.fieldName);
        // The keyboard type comes from getTextInputType, so a NumberType with formats accepts
        // digits only.
        editText.setInputType(getTextInputType(textField));

        // Date mode hides the error line and suggestion list, and makes the EditText unfocusable,
        // so the text can change only through the picker buttons.
        if (textField instanceof DateType) {

            msgTextView.setVisibility(View.GONE);
            formatListView.setVisibility(View.GONE);
            dateLayout.setVisibility(View.VISIBLE);
            editText.setFocusable(false);

            final DateType dateType = (DateType) textField;

            String dateFormatString = dateType.dateFormat;
            // An empty pattern falls back to yyyy-MM-dd; otherwise upper Y and D and lower m are
            // rewritten, so "YYYY-mm-DD" becomes "yyyy-MM-dd" for SimpleDateFormat.
            if (dateFormatString.length() == 0)
                dateFormatString = "yyyy-MM-dd";
            else
                dateFormatString = dateFormatString.replaceAll("Y", "y").replaceAll("m", "M").replaceAll("D", "d");

            final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
            final SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();

            // displayValueOfDay is always stored in the fixed yyyy-MM-dd form, so it is parsed
            // with displayFormat; if it is null or cannot be parsed, the picker starts on the
            // current date.
            if (dateType.displayValueOfDay != null) {
                try {
                    calendar.setTime(displayFormat.parse(dateType.displayValueOfDay));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is zero-based, as DatePicker expects, so the month needs no
            // adjustment.
            datePicker.updateDate(year, month, day);

            inputBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The Date constructor takes the year minus 1900 and a zero-based month, which
                    // matches DatePicker's getters after the subtraction.
                    Date date = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());

                    String value = "";
                    String dateStr = "";
                    try {
                        dateStr = dateFormat.format(date);
                        value = displayFormat.format(date);
                    } catch (Exception e) {
                        dateStr = "";
                    }

                    // The field keeps two forms: displayValueOfDay in yyyy-MM-dd for restoring the
                    // picker, and value in the field's own pattern, which is also shown in the
                    // EditText.
                    dateType.displayValueOfDay = value;
                    dateType.value = dateStr;

                    editText.setText(dateStr);
                    newEventManager.fireEvent(dateType, null, null, null);
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only value is cleared, so the picker will still reopen on the last chosen
                    // day.
                    dateType.value = "";
                    editText.setText("");
                    newEventManager.fireEvent(dateType, null, null, null);
                }
            });

            editText.setText(dateType.value);
        } else {

            if (textField instanceof PasswordType) {
                PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
                editText.setTransformationMethod(passwordTransformationMethod);
            }

            // Restores formats after recreation, but a NumberType field then replaces it with its
            // own list.
            if (savedInstanceState != null)
                formats = (ArrayList<Formats>) savedInstanceState.getSerializable(FORMATS);
            else
                formats = new ArrayList<Formats>();


            if (textField instanceof NumberType)
                formats = ((NumberType) textField).formats;

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // On focus gain, a NumberType with formats shows its raw digits
                        // (displayNumberValue), currency text loses its grouping commas for
                        // editing, and a password is cleared so it is typed again in full.
                        if (textField instanceof NumberType && ((NumberType) textField).formats.size() > 0) {
                            editText.setText(((NumberType) textField).displayNumberValue);
                            editText.setSelection(editText.getText().length());
                        } else if (textField instanceof CurrencyType) {
                            editText.setText(editText.getText().toString().replaceAll(",", ""));
                            editText.setSelection(editText.getText().length());
                        } else if (textField instanceof PasswordType) {
                            editText.getText().clear();
                        }
                        if (textField.maxLength > 0)
                            setEditTextMaxLength(textField.maxLength);

                    } else {
                        String inputStr = editText.getText().toString();
                        // On focus loss, the text is committed and the event fired only when the
                        // watcher left no error message.
                        if (textField instanceof CurrencyType) {
                            // 입력 제약 사항 확인 필요
                            if (TextUtils.isEmpty(msgTextView.getText().toString())) {
                                String formatValue = new CurrencyFieldDecorator().decorate(inputStr.replaceAll(",||-", ""), ((CurrencyType) textField).currencyPoint);
                                // Removes a comma that falls right after the minus sign, so
                                // "-,123" becomes "-123".
                                formatValue = formatValue.replaceAll("-,", "\\-");
                                if (textField.maxLength > 0)
                                    setEditTextMaxLength(formatValue.length());
                                editText.setText(formatValue);
                                // The model keeps the typed text, while the EditText shows the
                                // decorated form.
                                textField.value = inputStr;
                                newEventManager.fireEvent(textField, null, null, eformViewConnector);
                            }
                        } else if (!(textField instanceof NumberType) || formats.size() <= 0) {
                            if (TextUtils.isEmpty(msgTextView.getText().toString())) {
                                textField.value = inputStr;
                                newEventManager.fireEvent(textField, null, null, eformViewConnector);
                            }
                        } else {
                            ((NumberType) textField).displayNumberValue = "";
                            editText.setText("");
                            return;
                        }
                    }
                }
            });

            // A NumberType starts by showing the last chosen format value.
            if (textField instanceof NumberType) {
                editText.setText(((NumberType) textField).displayFormatValue);
                editText.setSelection(editText.getText().length());
            }

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Builds every error message for the new text, joined by newlines, and writes
                    // it to msgTextView, which the focus listener checks before committing.
                    String tempStr = s.toString();
                    String msgStr = "";

                    if (!patternMatchUtil.isPatternMatchOfInputStr(textField, tempStr)) {
                        if (tempStr.length() > 0) {
                            if (textField instanceof NumberBased) {
                                // Number fields lose their first character instead of showing a
                                // message; the delete changes the Editable, so this watcher runs
                                // again on the shorter text.
                                editText.getText().delete(0, 1);
                            } else {
                                if (!msgStr.isEmpty())
                                    msgStr += "\n";
                                msgStr += patternMatchUtil.getMsg().toString();
                            }
                        }
                    }

                    // Empty text is not checked for minimum length, so a blank field gives no
                    // message here.
                    if (tempStr.length() > 0 && tempStr.length() < textField.minLength) {
                        if (!msgStr.isEmpty())
                            msgStr += "\n";
                        msgStr += String.format(getString(R.string.dialog_message_short_string), textField.minLength);
                    }

                    // Range checks skip empty text, a lone "-" or "." and "-.", which BigDecimal
                    // cannot parse, and are skipped for NumberType with formats.
                    if (textField instanceof NumberBased && !tempStr.isEmpty() && !(tempStr.length() == 1 && (tempStr.equals("-") || tempStr.equals("."))) && !tempStr.equals("-.") && (!(textField instanceof NumberType) || !((NumberType) textField).hasFormats())) {

                        // Strips every non-digit except '.' and '-', so "1,234.5" parses as
                        // 1234.5.
                        BigDecimal inputBigDecimalNumber = new BigDecimal(tempStr.replaceAll("[\\D&&[^\\.-]]", ""));

                        if (((NumberBased) textField).minNumber.length() > 0 && new BigDecimal(((NumberBased) textField).minNumber).doubleValue() > inputBigDecimalNumber.doubleValue()) {
                            if (!msgStr.isEmpty())
                                msgStr += "\n";
                            // A decimal bound such as "0.5" is shown as its whole part, as on the
                            // tablet's page.
                            msgStr += String.format(getString(R.string.cannot_under_than_count), new BigDecimal(((NumberBased) textField).minNumber).intValue());
                        }
                        if (((NumberBased) textField).maxNumber.length() > 0 && new BigDecimal(((NumberBased) textField).maxNumber).doubleValue() < inputBigDecimalNumber.doubleValue()) {
                            if (!msgStr.isEmpty())
                                msgStr += "\n";
                            msgStr += String.format(getString(R.string.cannot_over_than_count), new BigDecimal(((NumberBased) textField).maxNumber).intValue());
                        }
                    }

                    if (textField instanceof NumberType && !tempStr.isEmpty() && !(tempStr.length() == 1 && (tempStr.equals("-") || tempStr.equals(".")))) {
                        // Counts digits only: with formatMinNumber "4", the text "12-3" has 3
                        // digits and gets the number_format_min message.
                        if (tempStr.length() > 0 && !((NumberType) textField).formatMinNumber.isEmpty() && new BigDecimal(((NumberType) textField).formatMinNumber).doubleValue() > tempStr.replaceAll("[^0-9]", "").length()) {
                            if (!msgStr.isEmpty())
                                msgStr += "\n";
                            msgStr += String.format(getString(R.string.number_format_min), Integer.parseInt(((NumberType) textField).formatMinNumber));
                        }
                    }

                    // An empty string here clears the error line, which lets the next focus loss
                    // commit the text.
                    msgTextView.setText(msgStr);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Cuts the text back to maxLength. For number fields only digits count, so
                    // other characters are kept on top of the limit.
                    if (textField.maxLength > 0) {
                        String inputStr = s.toString();
                        String checkStr = inputStr;

                        if (textField instanceof NumberBased) {
                            checkStr = inputStr.replaceAll("[^0-9]", "");
                        }

                        if (checkStr.length() > textField.maxLength) {
                            // Example: maxLength 3 and "-12.34" leave 4 digits, so maxIndex = 3 +
                            // 6 - 4 = 5 and the text becomes "-12.3". For non-number fields the
                            // two lengths are equal, and maxIndex is just maxLength.
                            int maxIndex = textField.maxLength + inputStr.length() - checkStr.length();
                            inputStr = inputStr.substring(0, maxIndex);

                            // The cursor is clamped so it stays within the shortened text.
                            int deletedPosition = editText.getSelectionStart();
                            if (deletedPosition > inputStr.length())
                                deletedPosition = inputStr.length();

                            // The watcher is detached around setText so that the change does not
                            // run afterTextChanged again, which would recurse.
                            editText.removeTextChangedListener(this);

                            editText.setText(inputStr);
                            editText.setSelection(deletedPosition);

                            editText.addTextChangedListener(this);
                        }
                    }

                    if (textField instanceof NumberType && s.toString().length() > 0) {
                        // Below formatMinNumber characters, counted over the whole text, the
                        // suggestion list is emptied. Otherwise it is replaced only when at least
                        // one format matches, so earlier suggestions remain when nothing matches.
                        if (((NumberType) textField).formatMinNumber.isEmpty() || new BigDecimal(((NumberType) textField).formatMinNumber).doubleValue() > s.toString().length()) {
                            formatAdapter.clear();
                        } else {
                            ArrayList<Formats> temp = numericFormatUtil.getList(formats, s.toString());
                            if (temp.size() > 0) {
                                formatAdapter.clear();
                                formatAdapter.addAll(temp);
                            }

                        }
                        ((NumberType) textField).displayNumberValue = s.toString().replaceAll("[^0-9]", "");
                    }
                }

            });
        }

        // Touch events reach the event manager only online. Returning false lets the EditText
        // still take focus and place the cursor.
        if (textField.isTouch && !AppData.isOfflineMode) {
            final EformViewConnector eformViewConnector = this.eformViewConnector;
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    newEventManager.fireTouchEvent(textField, null, null, eformViewConnector);
                    return false;
                }
            });
        }


        fieldName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus runs the focus-loss branch, which commits or rejects the current
                // text.
                editText.clearFocus();
            }
        });

        formatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                Log.i("test", "onItemClick" + position);

                // Focus is cleared first so the focus-loss handler runs before the chosen format
                // becomes the value and update() redraws it.
                editText.clearFocus();
                textField.value = formatAdapter.getItem(position).format;
                ((NumberType) textField).displayFormatValue = formatAdapter.getItem(position).format;
                setEditTextMaxLength(textField.value.length());
                update();
            }
        });

        return view;
    }

    private final void setEditTextMaxLength(int length) {
    }

    /**
     * Connector passed with committed and touch events; it supplies the hosting activity as the
     * context.
     */
    private EformViewConnector eformViewConnector = new EformViewConnector() {
        @Override
        public void setInvalidate() { }

        @Override
        public Context getViewContext() {
            return getActivity();
        }
    };

    private DatePicker datePicker;

    /**
     * A NumberType with formats gets plain digits. Other number fields also allow a decimal point
     * and a sign, which the range checks in onTextChanged parse.
     */
    private int getTextInputType(TextField textField) {
        if (textField instanceof NumberBased) {
            if ((textField instanceof NumberType) && ((NumberType) textField).formats.size() > 0)
                return InputType.TYPE_CLASS_NUMBER;
            else
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (textField instanceof EmailType) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Redraws every view from the field's state, with isVisible acting as the enabled flag for all
     * of them.
     */
    @Override
    public void update() {

        // The required marker appears only when the field is both visible and required.
        if (textField.isVisible) {
            if (textField.isRequired)
                require.setVisibility(View.VISIBLE);
            else
                require.setVisibility(View.GONE);
        } else {
            require.setVisibility(View.GONE);
        }

        boolean enabled = textField.isVisible;

        fieldName.setEnabled(enabled);
        fieldNameUnderline.setBackgroundResource(enabled ? R.color.base_green_color
                : R.color.in_visible);

        setInfo();
        iconUnderline.setBackgroundResource(enabled ? R.color.base_green_color
                : R.color.in_visible);
        info.setEnabled(enabled);

        // Currency values are redrawn in the decorated form, the same way as on focus loss, so the
        // display matches after an update.
        if (textField instanceof CurrencyType) {
            String formatValue = new CurrencyFieldDecorator().decorate(textField.value.replaceAll(",||-", ""), ((CurrencyType) textField).currencyPoint);
            formatValue = formatValue.replaceAll("-,", "\\-");
            editText.setText(formatValue);
        } else {
            editText.setText(textField.value);
        }
        // Places the cursor at the end of the redrawn text.
        editText.setSelection(editText.getText().length());
        editText.setEnabled(enabled);

        msgTextView.setEnabled(enabled);
        msgTextView.setTextColor(getResources().getColor(enabled ? android.R.color.black : R.color.in_visible));
        datePicker.setEnabled(enabled);
        inputBtn.setEnabled(enabled);
        inputBtn.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);

        cancelBtn.setEnabled(enabled);
        cancelBtn.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);

        // The dimmed overlay icon is shown only while the field is disabled.
        visibleIcon.setVisibility(enabled ? View.GONE : View.VISIBLE);

        super.update();
    }

    /**
     * Picks the icon and hint text by field type, testing NumberBased first, and uses the _enable
     * drawable when the field is not visible.
     */
    private void setInfo() {
        boolean enabled = textField.isVisible;
        if (textField instanceof NumberBased) {
            icon.setImageResource(enabled ? R.drawable.number_icon
                    : R.drawable.number_icon_enable);
            info.setText(R.string.numberInfo);
        } else if (textField instanceof EmailType) {
            icon.setImageResource(enabled ? R.drawable.text_icon
                    : R.drawable.text_icon_enable);
            info.setText(R.string.emailInfo);
        } else if (textField instanceof DateType) {
            icon.setImageResource(enabled ? R.drawable.date_icon
                    : R.drawable.date_icon_enable);
            info.setText(R.string.dateInfo);
        } else {
            icon.setImageResource(enabled ? R.drawable.text_icon
                    : R.drawable.text_icon_enable);
            info.setText(R.string.textInfo);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three strings are what onCreate passes to FieldUtil.searchField to find the field
        // again.
        outState.putString("resourceId", textField.resourceId);
        outState.putString("fieldId", textField.fieldId);
        outState.putString("fieldValue", textField.fieldValue);
        outState.putSerializable(FORMATS, formats);
    }
}
