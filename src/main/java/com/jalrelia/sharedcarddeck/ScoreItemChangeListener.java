/*
 * Watches one EditText of a score row and copies its final text into that row's ScoreObject after
 * each edit. The field's view id picks the target: the name field sets the player name, and the
 * score field parses an integer score.
 */
package com.jalrelia.sharedcarddeck;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

public class ScoreItemChangeListener implements TextWatcher
{
    private ScoreObject myScore;
    private EditText myEditText;
    private ScoreAdapter myScoreAdapter;

    public ScoreItemChangeListener(ScoreObject score, EditText editText, ScoreAdapter scoreAdapter){
        myScore = score;
        myEditText = editText;
        myScoreAdapter = scoreAdapter;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        String bufr = editable.toString();
        if( myEditText.getId() == R.id.txtScorePlayerName) {

            if( !myScore.getPlayerName().equals(bufr) ) {
                myScore.setPlayerName(bufr);
            }

        } else if( myEditText.getId() == R.id.txtScorePlayerScore ) {
            // Text that is not an integer, such as an empty field or a lone minus sign, is only
            // logged, and the stored score keeps its last valid value.
            try{
                int score = Integer.parseInt(bufr);

                if(myScore.getScore() != score ) {
                    myScore.setScore(score);
                }
            } catch (NumberFormatException ex){
                Log.d("ScoreItemChangeListener", ex.getMessage());
            }
        }

    }
}
