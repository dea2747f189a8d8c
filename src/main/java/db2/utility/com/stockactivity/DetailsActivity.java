package db2.utility.com.stockactivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows the quotes of one category, handed in by MainActivity as the "List" extra, one a row.
 */
public class DetailsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        ListView listView = findViewById(R.id.listView);
        // Each string of the "List" extra becomes one row of the platform's single-text layout. An
        // empty list gives no rows.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getIntent().getStringArrayListExtra("List")));
    }
}
