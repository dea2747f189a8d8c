/*
 * Fetches a market-data API through a hidden WebView and sorts its entries into seven category
 * lists, which seven buttons pass to DetailsActivity. onCreate wires the buttons, creates empty
 * lists, loads the URL and shows a progress dialog. When the page finishes loading, an injected
 * script sends the body text to MyJavaScriptInterface.showHTML, which starts a DownloadDataTask
 * only for bodies that contain a fixed marker string. The task parses the JSON off the UI thread,
 * then onPostExecute swaps its lists into the activity fields and closes the dialog; buttons read
 * those fields when tapped.
 */
package db2.utility.com.stockactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * The WebView loads this endpoint directly, and its response body is what gets parsed as a
     * JSON array.
     */
    private static final String PARSE_URL = "https://www.wantgoo.com/global/api/getglobaldefault";
    /**
     * Kept hidden (GONE) and used only to fetch the endpoint and run the script that hands its
     * body back to Java.
     */
    WebView mWebView;
    ListView listview;
    private TextView tv1;
    private ArrayList<String> dataList;
    private ProgressDialog barProgressDialog;
    private ArrayList<String> twList;
    private ArrayList<String> americaList;
    private ArrayList<String> futureList;
    private ArrayList<String> stockList;
    private ArrayList<String> bondList;
    private ArrayList<String> materialList;
    private ArrayList<String> digitalList;

    /**
     * Each button opens one category: 1 Taiwan, 2 America, 3 futures, 4 Asia and Europe, 5 bonds
     * and shipping, 6 materials, 7 forex and digital currency.
     */
    Button btn1, btn2, btn3, btn4, btn5, btn6, btn7;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_console);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Every listener reads its list field when tapped, not when created, so it sees the lists
        // that onPostExecute later puts in place.
        btn1 = findViewById(R.id.button1);
        btn1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(twList);
            }
        });

        btn2 = findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(americaList);
            }
        });

        btn3 = findViewById(R.id.button3);
        btn3.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(futureList);
            }
        });

        btn4 = findViewById(R.id.button4);
        btn4.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                goToDetailPage(stockList);
            }
        });

        btn5 = findViewById(R.id.button5);
        btn5.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(bondList);
            }
        });

        btn6 = findViewById(R.id.button6);
        btn6.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(materialList);
            }
        });
        btn7 = findViewById(R.id.button7);
        btn7.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                goToDetailPage(digitalList);
            }
        });

        // The lists are created here, before any tap can run, so a button never passes null; they
        // stay empty until the first parse finishes.
        dataList = new ArrayList<String>();
        twList = new ArrayList<String>();
        americaList = new ArrayList<String>();
        futureList = new ArrayList<String>();
        stockList = new ArrayList<String>();
        bondList = new ArrayList<String>();
        materialList = new ArrayList<String>();
        digitalList = new ArrayList<String>();


        if(mWebView == null)
        {
            mWebView = findViewById(R.id.inlineWebview);
        }

        mWebView.setVisibility(View.GONE);
        // JavaScript must be on for the injected javascript: call in onPageFinished to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The name "HtmlViewer" must match the object named in the injected script, or showHTML is
        // never reached.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // This can fire for more than one page load, and each load sends its body to
                // showHTML again.
                super.onPageFinished(view, url);

                try
                {
                    // Hand the loaded page body back to Java through the JS interface
                    mWebView.loadUrl(
                            "javascript:HtmlViewer.showHTML(document.getElementsByTagName('body')[0].innerHTML+'</body>');");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Loading starts here and finishes asynchronously, which triggers onPageFinished and then
        // showHTML.
        mWebView.loadUrl(PARSE_URL);

        if(barProgressDialog==null)
        {
            barProgressDialog=new ProgressDialog(MainActivity.this);
        }
        barProgressDialog.setMessage("Loading...");
        barProgressDialog.setIndeterminate(false);
        // Cancelable, so the user can dismiss the dialog with back; the lists then stay empty
        // until a parse finishes.
        barProgressDialog.setCancelable(true);
        // The dialog is dismissed in DownloadDataTask.onPostExecute, or in onDestroy, so it stays up
        // until a page body passes the check in showHTML and parsing finishes.
        barProgressDialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // while loading.
        if(barProgressDialog!=null)
        {
            barProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Passes the list of the last finished parse; tapping before the first parse finishes sends an
     * empty list.
     */
    private void goToDetailPage(ArrayList<String> list)
    {
        Intent intent=new Intent(MainActivity.this,DetailsActivity.class);
        intent.putStringArrayListExtra("List",list);
        MainActivity.this.startActivity(intent);
    }

/**
 * A non-static inner class, so showHTML can create a DownloadDataTask tied to this activity and
 * its fields.
 */
class MyJavaScriptInterface
{
    private Context ctx;

    MyJavaScriptInterface(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * The annotation is required for the method to be callable from the page's JavaScript.
     */
    @JavascriptInterface
    public void showHTML(String html)
    {
        // Only bodies that contain the marker text are parsed; any other page body is ignored and
        // leaves the dialog showing.
        if(html.indexOf("加權指數")!=-1)
        {
            Log.d("JS Interface",html);
            // An AsyncTask runs only once, so each accepted body gets a new task.
            new DownloadDataTask().execute(html);
        }
    }

}

    /**
     * Parses the API array and sorts each entry into the category lists the buttons open. Each task
     * fills lists of its own on a worker thread and hands them to the activity in onPostExecute, so
     * the UI thread never reads a list being filled and a repeated body replaces the lists.
     */
    private class DownloadDataTask extends AsyncTask<String, Integer, String> {
        // Named as the activity's lists, so doInBackground fills these.
        private ArrayList<String> twList = new ArrayList<String>(), americaList = new ArrayList<String>(),
                futureList = new ArrayList<String>(), stockList = new ArrayList<String>(),
                bondList = new ArrayList<String>(), materialList = new ArrayList<String>(),
                digitalList = new ArrayList<String>();


        @Override
        protected String doInBackground(String... bodies) {
            try {

                // The whole body must parse as a JSON array; anything else throws and leads to the
                // empty-string result.
                JSONArray jsonarray = new JSONArray(bodies[0]);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    // All seven keys are required on every entry; a missing key throws
                    // JSONException and ends the loop, so later entries are skipped.
                    String id = jsonobject.getString("stockNo");
                    String name = jsonobject.getString("stockNameC");
                    String deal = jsonobject.getString("Deal");
                    String change = jsonobject.getString("Change");
                    String percent = jsonobject.getString("Percent");
                    String times = jsonobject.getString("dt");
                    String type = jsonobject.getString("classType");
                    int idx = jsonobject.getInt("idx");
                    // Worked cases: a mainIndex entry with idx 5 goes here, idx 15 goes to
                    // americaList, and idx 11, 12 or 21 goes to no list. The type and idx ranges
                    // across all seven checks don't overlap, so each entry lands in at most one
                    // list.
                    if((type.equals("mainIndex") && idx<=10) || type.equals("riskIndex")){

                        // A Chinese locale shows the name and a Chinese time label; any other
                        // locale shows the stockNo as "ID:" with an English label. Each line is
                        // value-per-line, with "%" added after the percent.
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            twList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%\n更新時間:"+times);
                        }else{
                            twList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }
                    if(type.equals("americaIndex")||(type.equals("mainIndex") && idx>=13 && idx<=20)) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            americaList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            americaList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }

                    // Only twFutureIndex entries with idx 22 or more count; lower idx values are
                    // dropped.
                    if(type.equals("globalFutureIndex")||(type.equals("twFutureIndex") && idx>=22)) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            futureList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            futureList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }
                    // The type strings must match the API's values exactly, including the spelling
                    // "meterial" below.
                    if(type.equals("asiaIndex")||type.equals("euroIndex")) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            stockList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            stockList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }

                    if(type.equals("bondyields")||type.equals("balticShippingIndex")) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            bondList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            bondList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }

                    if(type.equals("meterial")) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            materialList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            materialList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }

                    if(type.equals("forex")||type.equals("digitalCurrency")) {
                        if(Locale.getDefault().getLanguage().equals("zh")){
                            digitalList.add(name+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\n更新時間:"+times);
                        }else{
                            digitalList.add("ID:"+id+"\n"+deal+"\n"+change+"\n"+percent+"%"+"\nUpdate Time: "+times);
                        }
                    }
                }
                // An empty string marks a failed parse, which onPostExecute reports.
                return bodies[0];

            } catch (Exception e) {
                // The trace is printed and the lists keep whatever entries were added before the
                // exception.
                e.printStackTrace();
                return "";
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog closes whether the parse succeeded or failed.
            if(barProgressDialog!=null)
            {
                barProgressDialog.dismiss();
            }
            // The activity fields are reassigned on success and failure alike, so after a failure
            // the buttons pass the partly filled lists.
            MainActivity.this.twList = twList;
            MainActivity.this.americaList = americaList;
            MainActivity.this.futureList = futureList;
            MainActivity.this.stockList = stockList;
            MainActivity.this.bondList = bondList;
            MainActivity.this.materialList = materialList;
            MainActivity.this.digitalList = digitalList;
            // An empty result means the parse threw, so only then is the failure toast shown.
            if(result.isEmpty())
            {
                Toast.makeText(MainActivity.this, "Loading failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
