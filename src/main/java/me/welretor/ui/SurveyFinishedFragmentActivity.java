package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.model.Survey;

/**
 * Shown once a survey is completed.
 */
public class SurveyFinishedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    private static final String SURVEY = "survey";

    public static Intent createIntent(Context context, Survey survey) {
        Intent intent = new Intent(context, SurveyFinishedFragmentActivity.class);
        intent.putExtra(SURVEY, survey);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return SurveyFinishedFragment.createFragment((Survey) getIntent().getSerializableExtra(SURVEY));
    }
}
