/*
 * Shows one surah as a bundled HTML page in a WebView, with a search box, a button that steps the
 * text size, footnote popups and a navigation drawer. onCreate reads style.css into CssSyle, then
 * loading() reads the surah's footnote text and loadDataToWV() opens the page. The font button
 * edits CssSyle through getCssParams and setCssParams and pushes it into the page with
 * updateCss(). Footnote links are intercepted by the WebViewClient, looked up in suratNotes and
 * shown by customToast(). onResume reads sp and webview, so it relies on loading() having run in
 * onCreate.
 */
package com.veltarex.quran;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuratActivity extends Activity {

    public Toast currentToast;
    /**
     * Holds the whole footnote asset for the current surah, with its lines joined. It stays empty
     * if the asset can't be read.
     */
    public String suratNotes = "";
    public int suratID = 0, noteNum = 0;
    EditText txtSearch;
    WebView webview;
    SharedPreferences sp;
    WebViewClient webViewClient;
    Button btnTriggerFontSize;
    /**
     * Holds the current stylesheet text read from style.css. The font-size button rewrites it, and
     * updateCss() injects it into the page.
     */
    String CssSyle;
    /**
     * Font size in px, returned when no h4 rule is found and used as the value the button wraps
     * back to after 48.
     */
    Integer standardFontSize = 16;

    /**
     * Joins lines with no separator between them, so footnote markers are later searched in one
     * long string. The caller must handle IOException.
     */
    private String readAllText(InputStream ins)
            throws IOException {
        String result = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            result += line;
        }
        reader.close();
        return result;
    }

    /**
     * Returns the font-size of the first rule for cssClass as a whole number of px. If no rule is
     * found it returns standardFontSize (16), and a rule without font-size gives 18. A value such
     * as "20px" gives 20 once the two-character suffix is cut off.
     */
    private Integer getCssFontSizeValue(String cssClass) {
        HashMap<String, String> css = getCssParams(cssClass);

        if (css.size() == 0) {
            return standardFontSize;
        }

        String fontSizeValue = css.get("font-size");
        if (fontSizeValue == null) {
            fontSizeValue = "18px";
        }
        return Integer.parseInt(fontSizeValue.substring(0, fontSizeValue.length() - "px".length()));
    }

    /**
     * Runs two javascript: URLs in the loaded page, which works because loadDataToWV enables
     * JavaScript. The first blanks the first style element in the document, and the second appends
     * a new style element holding all of CssSyle. Each call appends another style element, and the
     * newest one comes last in the cascade.
     */
    private void updateCss() {
        webview.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.getElementsByTagName('style').item(0);" +
                "style.type = 'text/css';" +
                "style.innerHTML = '';" +
                "})()");
        webview.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = '" + CssSyle + "';" +
                "parent.appendChild(style)" +
                "})()");
    }

    /**
     * For every rule in CssSyle, replaces the body between "cssClass {" and the next "}" with a
     * rule built from params, so properties not in params are dropped from that rule. The
     * lookbehind requires exactly one space before the brace. Example: {font-size=17px} turns "h4
     * {color:red;}" into "h4 {font-size:17px;}".
     */
    private void setCssParams(String cssClass, HashMap<String, String> params) {
        Pattern cssPattern = Pattern.compile(String.format("(?<=%s \\{).*?(?=\\})", cssClass), Pattern.MULTILINE);
        StringBuilder ruleSb = new StringBuilder();
        for (String paramKey : params.keySet()) {
            String val = params.get(paramKey);
            String paramBody = paramKey + ":" + val + ";";
            ruleSb.append(paramBody);
        }
        String rule = ruleSb.toString();
        Matcher cssMatcher = cssPattern.matcher(CssSyle);
        CssSyle = cssMatcher.replaceAll(rule);
    }

    /**
     * Parses the first matching rule body, case-insensitively, into a map. For example, "
     * font-size: 20px; color: red " gives {font-size=20px, color=red}. A missing rule gives an
     * empty map, which getCssFontSizeValue treats as the standard size.
     */
    private HashMap<String, String> getCssParams(String cssClass) {
        Pattern cssPattern = Pattern.compile(String.format("(?<=%s \\{).*?(?=\\})", cssClass), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher cssMatcher = cssPattern.matcher(CssSyle);
        String body = "";
        // The loop stops after the first find, so later rules for the same selector are ignored.
        while (cssMatcher.find()) {
            body = cssMatcher.group(0);
            break;
        }
        if (body.isEmpty()) {
            return new HashMap<>();
        }
        HashMap<String, String> res = new HashMap<>();
        String[] strParams = body.trim().split(";");
        for (String strParam: strParams) {
            String[] keyVal = strParam.trim().split(":");
            res.put(keyVal[0].trim(), keyVal[1].trim());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surat_main);

        // Must be read before the button is used, since every CSS helper works on this string.
        // Because the lines are joined, a rule split over several lines still falls on one line
        // for the `.*?` patterns, which don't cross line breaks. A missing file leaves the string
        // empty.
        CssSyle = readTextFileFromAssets("style.css");

        btnTriggerFontSize = findViewById(R.id.btnTriggerFontSize);
        txtSearch = findViewById(R.id.TxtSearch);

        btnTriggerFontSize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer h4FontSizeValue = getCssFontSizeValue("h4");

                // Steps the size 1 px up from the current h4 size and wraps only at exactly 48, so
                // 16 becomes 17 and 48 becomes 16. The same value goes to all four rules so they
                // stay in step.
                Integer finalH4FontSizeValue = h4FontSizeValue == 48 ? standardFontSize : h4FontSizeValue + 1;

                setCssParams("h4", new HashMap<String, String>(){{
                    put("font-size", String.valueOf(finalH4FontSizeValue) + "px");
                }});

                setCssParams(".text-ch", new HashMap<String, String>(){{
                    put("font-size", String.valueOf(finalH4FontSizeValue) + "px");
                }});

                setCssParams(".text-ar", new HashMap<String, String>(){{
                    put("font-size", String.valueOf(finalH4FontSizeValue) + "px");
                }});

                setCssParams(".meta", new HashMap<String, String>(){{
                    put("font-size", String.valueOf(finalH4FontSizeValue) + "px");
                }});

                // Until this call only CssSyle has changed; this pushes it into the displayed
                // page.
                updateCss();
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // On each edit, highlights every match of the whole current query in the page.
                // findAllAsync returns at once, and the WebView reports its results on its own.
                webview.findAllAsync(txtSearch.getText().toString());
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Sets webview, sp and the WebViewClient. The search listener and onResume both use
        // webview, so this must run in onCreate.
        loading();

        dl = findViewById(R.id.activity_surat);
        // Links the drawer to the action bar's home button; syncState sets the indicator to the
        // drawer's current open or closed state.
        t = new ActionBarDrawerToggle(this, dl, R.string.Open, R.string.Close);
        dl.addDrawerListener(t);
        t.syncState();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nv = findViewById(R.id.nv);
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                // The about and description items open NotesActivity with an HTML string read from
                // static fields of cIndexActivity, which NotesActivity then renders.
                final Intent i = new Intent(SuratActivity.this, NotesActivity.class);
                switch (id) {
                    case R.id.about:
                        i.putExtra("note", cIndexActivity.about_string);
                        startActivity(i);
                        break;
                    case R.id.description:
                        i.putExtra("note", cIndexActivity.author_string);
                        startActivity(i);
                        break;
                    case R.id.share:

                        // Sends a fixed plain-text message through the system chooser, so the user
                        // picks the target app.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "Скачай коран на чеченском языке: https://play.google.com/store/apps/details?id=com.veltarex.quran");
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "Share via"));

                        break;
                    default:
                        // Any other item is consumed without doing anything.
                        return true;
                }
                return true;
            }
        });

    }

    private DrawerLayout dl;
    private ActionBarDrawerToggle t;
    private NavigationView nv;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first, opening or closing the drawer.
        // Other items fall through to the default handling.
        if (t.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    private void loading() {
        // The "id" extra must be a decimal string. For example, "17" selects the assets
        // s17_ctnt.txt and s17.html.
        suratID = Integer.parseInt(getIntent().getStringExtra("id"));
        try {
            suratNotes = readAllText(getAssets().open("s" + String.valueOf(suratID) + "_ctnt.txt"));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webViewClient = new WebViewClient() {
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
            }

            // Footnote links have the form http://noteN/; show footnote N from the notes file
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                noteNum = Integer.parseInt(url.replace("http://note", "").replace("/", ""));
                // Takes the text after the marker "footnote3:", skipping the 8 letters, the digits
                // and the colon. The colon keeps "footnote3:" from matching "footnote30:".
                String note = suratNotes.substring(suratNotes.indexOf("footnote" + String.valueOf(noteNum) + ":") + "footnote".length() + String.valueOf(noteNum).length() + 1);
                // Cuts at the next "footnote" so only this note is shown; for example, "Text
                // footnote4:..." becomes "Text ". The last note has no later marker and runs to
                // the end of the file.
                if (note.contains("footnote")) {
                    note = note.substring(0, note.indexOf("footnote"));
                }
                customToast(Html.fromHtml(note));
                // Returning true stops the WebView from navigating to the note link.
                return true;
            }
        };
        loadDataToWV("s" + String.valueOf(suratID) + ".html");
    }

    /**
     * Returns the asset text with its lines joined and no separators, or an empty string on any
     * exception. The finally block closes the reader whether or not reading succeeded.
     */
    private String readTextFileFromAssets(String pathToFile) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(pathToFile)));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            return "";
        } catch (Throwable e) {
            return "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void loadDataToWV(String content) {
        webview = findViewById(R.id.wV1);
        // JavaScript is needed for the javascript: URLs that updateCss runs.
        webview.getSettings().setJavaScriptEnabled(true);
        // Routes link taps to the override built in loading(), so footnote links open popups
        // instead of navigating.
        webview.setWebViewClient(webViewClient);
        // Kept in a field because onResume reads TextSize from it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String str = "";
        // The default "999" matches no case, so str stays empty when the preference is unset.
        switch (Integer.parseInt(sp.getString("BackgroundColor", "999"))) {
            case 0:
                str = "background-color: " + "red";
                break;
            case 1:
                str = "background-color: " + "blue";
                break;
            case 2:
                str = "background-color: " + "magenta";
                break;
            case 3:
                str = "background-color: " + "yellow";
                break;
            case 4:
                str = "background-color: " + "green";
                break;
            case 5:
                str = "background-color: " + "white";
                break;
            case 6:
                str = "background-color: " + "black";
                break;
        }
        switch (Integer.parseInt(sp.getString("TextColor", "999"))) {
            case 0:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "red" + ">";
                break;
            case 1:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "blue";
                break;
            case 2:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "magenta";
                break;
            case 3:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "yellow";
                break;
            case 4:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "green";
                break;
            case 5:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "white";
                break;
            case 6:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "black";
                break;
            default:
                str = "<html><head>" + "<meta http-equiv='Content-Type' content='text/html'; charset=utf8>" + "<title></title></head><style>" + "black";
                break;
        }
        // Loads the page straight from the app's asset folder by path.
        content = "file:///android_asset/" + content;
        webview.loadUrl(content);
    }

    WebSettings settings;

    @Override
    protected void onResume() {
        // Runs on every return to this activity, so a changed TextSize takes effect. Values 0–5
        // map to 14–24 px in steps of 2, and 6 maps to 30. The unset default "999" leaves the
        // WebView's current default size, which only affects text that CSS doesn't size.
        settings = webview.getSettings();
        switch (Integer.parseInt(sp.getString("TextSize", "999"))) {
            case 0:
                settings.setDefaultFontSize(14);
                break;
            case 1:
                settings.setDefaultFontSize(16);
                break;
            case 2:
                settings.setDefaultFontSize(18);
                break;
            case 3:
                settings.setDefaultFontSize(20);
                break;
            case 4:
                settings.setDefaultFontSize(22);
                break;
            case 5:
                settings.setDefaultFontSize(24);
                break;
            case 6:
                settings.setDefaultFontSize(30);
                break;
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's state in the bundle, and onRestoreInstanceState hands it back to
        // the WebView that the new onCreate created.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }

    /**
     * Shows the footnote in a centered, focusable popup over the activity's root layout. The popup
     * stays until the user touches it.
     */
    public void customToast(Spanned text) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.custom_toast, null);
        TextView txtMsg = popupView.findViewById(R.id.text);
        txtMsg.setText(text);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation((View) findViewById(R.id.activity_surat), Gravity.CENTER, 0, 0);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is set on popupView itself, so a touch on the footnote closes it.
                if (v == popupView) {
                    popupWindow.dismiss();
                }
                // Consumes every touch on the popup so that nothing passes through to the views
                // below.
                return true;
            }
        });
    }
}
