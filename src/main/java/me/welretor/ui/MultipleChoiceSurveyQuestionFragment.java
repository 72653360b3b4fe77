/*
 * Builds one check box per option of the question and keeps the ticked options in
 * mSelectedOptions, in the order they were picked. The submit button is enabled only once enough
 * options are ticked. Submitting copies the picks into the question as its responses, reports
 * their option indexes for tracking, marks the question answered for the item and hands the
 * question on through updateSurveyQuestion.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.SurveyQuestion;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A survey question answered by picking options, between the question's least and most number of
 * choices.
 */
public class MultipleChoiceSurveyQuestionFragment extends BaseSurveyQuestionFragment {

    /**
     * Lives as long as the fragment, not the view, so the ticks are restored when the view is
     * rebuilt.
     */
    private final List<String> mSelectedOptions = new ArrayList<>();
    private Button mSubmitButton;

    public static MultipleChoiceSurveyQuestionFragment createFragment(SurveyQuestion surveyQuestion, String activityId) {
        return createFragment(surveyQuestion, null, activityId);
    }

    public static MultipleChoiceSurveyQuestionFragment createFragment(SurveyQuestion surveyQuestion, String itemId, String activityId) {
        MultipleChoiceSurveyQuestionFragment fragment = new MultipleChoiceSurveyQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(SURVEY_QUESTION, surveyQuestion);
        args.putString(ITEM_ID, itemId);
        args.putString(ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.survey_question_multiple_choice, container, false);
        ((TextView) root.findViewById(R.id.survey_question_name)).setText(mSurveyQuestion.getName());
        TextView description = (TextView) root.findViewById(R.id.survey_question_description);
        description.setText(mSurveyQuestion.getDescription());
        description.setVisibility(StringUtils.isBlank(mSurveyQuestion.getDescription()) ? View.GONE : View.VISIBLE);

        LinearLayout optionsLayout = (LinearLayout) root.findViewById(R.id.survey_question_options);
        if (mSurveyQuestion.getOptions() != null) {
            for (final String option : mSurveyQuestion.getOptions()) {
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setText(option);
                checkBox.setChecked(mSelectedOptions.contains(option));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // With the most choices reached, a further pick is undone.
                            if (mSurveyQuestion.getMaxSelections() > 0 && mSelectedOptions.size() >= mSurveyQuestion.getMaxSelections()) {
                                // A maximum of 0 or less means no limit. Unticking here calls this
                                // listener again with isChecked false, which removes nothing
                                // because the option was never added. With a maximum of 2 and two
                                // options ticked, a third tick is undone and the list stays at 2.
                                buttonView.setChecked(false);
                                return;
                            }
                            mSelectedOptions.add(option);
                        } else {
                            mSelectedOptions.remove(option);
                        }
                        updateSubmitButton();
                    }
                });
                optionsLayout.addView(checkBox);
            }
        }

        mSubmitButton = (Button) root.findViewById(R.id.survey_question_submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so that a second tap can't submit the same answer again.
                mSubmitButton.setEnabled(false);
                // A copy, so ticks changed after submitting don't alter the stored responses.
                List<String> responses = new ArrayList<>(mSelectedOptions);
                List<String> optionIndexes = new ArrayList<>();
                for (String option : responses) {
                    // The indexes follow pick order, not option order: with options A, B and C
                    // picked as C then A, they are "2" and "0".
                    optionIndexes.add(String.valueOf(mSurveyQuestion.getOptions().indexOf(option)));
                }
                trackSubmitSurveyResponseButton(optionIndexes);
                mSurveyQuestion.setResponses(responses);
                // The item id is null when the fragment was made with the two-argument
                // createFragment.
                StateManager.setSurveyQuestionAnswered(mSurveyQuestion.getId(), getArguments().getString(ITEM_ID), true);
                updateSurveyQuestion(mSurveyQuestion);
            }
        });
        // Sets the button's first state, taking any restored ticks into account.
        updateSubmitButton();
        return root;
    }

    private void updateSubmitButton() {
        // At least one pick is always needed, even when the least number of choices is 0. With a
        // least of 3, the button turns on at the third tick and off again when one is unticked.
        int min = Math.max(1, mSurveyQuestion.getMinSelections());
        mSubmitButton.setEnabled(mSelectedOptions.size() >= min);
    }
}
