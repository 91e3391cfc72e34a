/*
 * Shows a program's title and description taken from the launching intent's "program_title" and
 * "program_description" extras, and then reshapes the screen's text with applyReshaper.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ProgramInformationActivity extends BibleIsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_info);

        // Get the data from the intent bundle
        Intent i = getIntent();
        String program_title = i.getStringExtra("program_title");
        String program_information = i.getStringExtra("program_description");
        TextView text_program_title = (TextView)findViewById(R.id.text_program_title);
        TextView text_program_information = (TextView)findViewById(R.id.text_program_information);

        // Use that to set the views
        if (program_title != null && text_program_title != null){
            text_program_title.setText(program_title);
        }
        if (program_information != null && text_program_information != null){
            text_program_information.setText(program_information);
        }

        // Reshape the text for this environment
        applyReshaper();
    }
}
