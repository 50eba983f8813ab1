/*
 * Base for a preference screen that shows a spinner of choices and a text field for a custom
 * value. onCreate fills the spinner from the subclass's string array and lets the subclass restore
 * the stored choice. It then wires the spinner and both buttons to the subclass hooks: OK saves
 * through onOk and closes, while Cancel closes without saving.
 */
package org.gartalor.ui.activities.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrivel.R;

/**
 * Base screen for a preference chosen in a spinner, with a text field for a custom value.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

	protected Spinner mSpinner;
	protected EditText mCustomEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_spinner_custom_preference_activity);

		mSpinner = findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
		mCustomEditText = findViewById(R.id.BaseSpinnerCustomPreferenceEditText);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, getSpinnerValuesArrayId(),
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setPromptId(getSpinnerPromptId());
		mSpinner.setAdapter(adapter);

		// Runs after setAdapter, so there are positions to select, and before the listener below
		// is attached.
		setSpinnerValueFromPreferences();

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSpinnerItemSelected(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button okButton = findViewById(R.id.BaseSpinnerCustomPreferenceOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onOk runs first so the subclass reads the views before the activity finishes.
				onOk();
				finish();
			}
		});

		Button cancelButton = findViewById(R.id.BaseSpinnerCustomPreferenceCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected abstract int getSpinnerPromptId();

	protected abstract int getSpinnerValuesArrayId();

	/**
	 * The only hook that stores values; Cancel never reaches it.
	 */
	protected abstract void onOk();

	protected abstract void onSpinnerItemSelected(int position);

	protected abstract void setSpinnerValueFromPreferences();
}
