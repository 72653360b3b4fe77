/*
 * Builds the free-text answer screen for one survey question and, on submit, records the trimmed
 * text as the question's only response. The click handler sets the responses on mSurveyQuestion,
 * marks the question answered in StateManager under its id and the item id argument, then hands
 * the question to updateSurveyQuestion.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.SurveyQuestion;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A survey question answered in the person's own words.
 */
public class FreeResponseSurveyQuestionFragment extends BaseSurveyQuestionFragment {

    /**
     * Overload for a question not tied to an item: the item id argument is stored as null.
     */
    public static FreeResponseSurveyQuestionFragment createFragment(SurveyQuestion surveyQuestion, String activityId) {
        return createFragment(surveyQuestion, null, activityId);
    }

    public static FreeResponseSurveyQuestionFragment createFragment(SurveyQuestion surveyQuestion, String itemId, String activityId) {
        FreeResponseSurveyQuestionFragment fragment = new FreeResponseSurveyQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(SURVEY_QUESTION, surveyQuestion);
        args.putString(ITEM_ID, itemId);
        args.putString(ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.survey_question_free_response, container, false);
        ((TextView) root.findViewById(R.id.survey_question_name)).setText(mSurveyQuestion.getName());
        TextView description = (TextView) root.findViewById(R.id.survey_question_description);
        description.setText(mSurveyQuestion.getDescription());
        // A blank description is taken out of the layout rather than left as an empty line.
        description.setVisibility(StringUtils.isBlank(mSurveyQuestion.getDescription()) ? View.GONE : View.VISIBLE);
        final EditText answer = (EditText) root.findViewById(R.id.survey_question_answer);
        final Button submit = (Button) root.findViewById(R.id.survey_question_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = answer.getText().toString().trim();
                // Text that is empty after trimming, such as three spaces, submits nothing and
                // leaves the button enabled.
                if (StringUtils.isBlank(text)) {
                    return;
                }
                // Once disabled, later taps submit nothing more; nothing in this screen enables
                // the button again.
                submit.setEnabled(false);
                // The answer is stored as a one-element list, for example ["Great talk"].
                List<String> responses = new ArrayList<>();
                responses.add(text);
                trackSubmitSurveyResponseButton(null);
                mSurveyQuestion.setResponses(responses);
                StateManager.setSurveyQuestionAnswered(mSurveyQuestion.getId(), getArguments().getString(ITEM_ID), true);
                updateSurveyQuestion(mSurveyQuestion);
            }
        });
        return root;
    }
}
