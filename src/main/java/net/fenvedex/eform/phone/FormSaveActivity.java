/*
 * Saves the current form as a named contract. The confirm button takes the typed name, writes it
 * and a NORMAL status into the shared form bean of the application, and asks
 * SaveContractDataWorker to save under the index from the launching intent. The activity is the
 * worker's listener: onSavedContract either shows an error dialog and keeps the screen open, or
 * shows a toast, sets RESULT_OK and finishes.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;

public class FormSaveActivity extends Activity implements SaveContractDataWorker.SaveContractListener {

    public static final int FORM_SAVE_RESULT = 0;
    private EFormApplication eFormApplication;
    private SaveContractDataWorker saveContractDataWorker;
    /**
     * Index of the contract to save, read from the SAVED_INDEX extra; it is 0 when the extra is
     * absent.
     */
    private long savedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_save_layout);
        eFormApplication = EFormApplicationCaster.getApplicationData(getApplicationContext());
        saveContractDataWorker = new SaveContractDataWorker(getApplicationContext());

        Intent intent = getIntent();
        savedIndex = intent.getLongExtra("SAVED_INDEX", 0L);

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        TextView confirmTextView = (TextView) findViewById(R.id.confirmTextView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // An empty name falls back to the form's own name; a name made only of spaces is
                // not empty and is kept as typed.
                String saveName = (nameEditText.getText().toString().equals("")) ? eFormApplication.formBean.name : nameEditText.getText().toString();
                // These writes to the shared form bean happen before the save starts and stay in
                // place even if the save then fails.
                eFormApplication.formBean.contractStatus = ContractStatus.NORMAL;
                eFormApplication.formBean.tempName = saveName;
                // This activity is passed as the listener, so the outcome arrives in
                // onSavedContract.
                saveContractDataWorker.saveContract(savedIndex, saveName, false, true, FormSaveActivity.this);
            }
        });
    }

    @Override
    public void onSavedContract(boolean result, String reason) {
        // Both dialog buttons have null listeners, so either one just closes the dialog and leaves
        // the user here to try again.
        if (!result) {
            CustomAlertDialog dialog = new CustomAlertDialog(FormSaveActivity.this);
            dialog.setTitle(R.string.saving_contract_error);
            dialog.setMessage(R.string.failed_to_saving_contract);
            dialog.setPositiveButton(android.R.string.yes, null);
            dialog.setNegativeButton(android.R.string.no, null);
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.save_finish), Toast.LENGTH_SHORT).show();
            // RESULT_OK tells the launching screen that the save finished before this one closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
