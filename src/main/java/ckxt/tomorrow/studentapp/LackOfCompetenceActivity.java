/*
 * Shows the activity_lack_of_competence layout and adds no state or behaviour of its own.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.os.Bundle;

public class LackOfCompetenceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_of_competence);
    }

}
