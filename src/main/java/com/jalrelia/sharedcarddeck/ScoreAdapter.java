/*
 * Binds each ScoreObject in a list to one row of the score layout, showing name, id and score. It
 * attaches a ScoreItemChangeListener to the two editable fields, so typing writes straight back
 * into that same ScoreObject. The list passed in backs the adapter and is also read by position,
 * so edits land in the caller's list.
 */
package com.jalrelia.sharedcarddeck;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ScoreAdapter  extends ArrayAdapter<ScoreObject>
{
    private final Activity context;
    private ArrayList<ScoreObject> allScores;

    public ScoreAdapter(Activity context, ArrayList<ScoreObject> allScores)
    {
        super(context, R.layout.single_score_layout, allScores);
        this.allScores = allScores;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.single_score_layout, parent, false);

        // Position indexes the same list handed to the superclass, so it matches the adapter's
        // count.
        ScoreObject score = allScores.get(position);

        //Setup the name
        EditText txtName = convertView.findViewById(R.id.txtScorePlayerName);
        // The text is set before the watcher is attached, so filling the field does not trigger a
        // write-back.
        txtName.setText(score.getPlayerName());
        ScoreItemChangeListener nameListener = new ScoreItemChangeListener(score, txtName, this);
        txtName.addTextChangedListener(nameListener);

        //Setup the ID
        TextView txtID = convertView.findViewById(R.id.txtScorePlayerId);
        txtID.setText(score.getPlayerId() );

        //Setup the score
        EditText txtScore = convertView.findViewById(R.id.txtScorePlayerScore);
        txtScore.setText("" + score.getScore());
        ScoreItemChangeListener scoreListener = new ScoreItemChangeListener(score, txtScore, this);
        txtScore.addTextChangedListener(scoreListener);

        return convertView;

    }


}
