/*
 * Lists stored scores and lets them be saved back. onCreate loads the scores from
 * SharedPreferences into a ScoreAdapter. The save handler copies the adapter's current items,
 * stores them, and returns RESULT_OK with a PublishScore flag before closing the activity.
 */
package com.jalrelia.sharedcarddeck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ScoreActivity extends AppCompatActivity {

    private Context ctx = null;
    private ListView lstScores;
    private ScoreAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        setTitle("Score");

        ctx = this;

        lstScores = findViewById(R.id.lstScores);

        ArrayList<ScoreObject> scores = ScoreObject.LoadFromSharedPreferences(ctx);
        // When no stored list is found, an empty list is shown instead.
        if (scores == null) scores = new ArrayList<>();

        mAdapter = new ScoreAdapter(this, scores);
        lstScores.setAdapter(mAdapter);
    }


    public void SaveScoresButtonPressed(View view) {
        ArrayList<ScoreObject> scores = new ArrayList<>();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            scores.add(mAdapter.getItem(i));
        }

        ScoreObject.SaveToSharedPreferences(ctx, scores);

        Intent data = new Intent();
        data.putExtra("PublishScore", true);
        setResult(RESULT_OK, data);


        finish();
    }
}
