/*
 * Shows a language-selection splash screen that lists every language bundled as a raw "a_"
 * resource, lets the user pick one and then opens LangameActivity. onCreate builds a sorted
 * label-to-code map from resource names, fills the spinner from it and preselects the stored or
 * device language. It also scans each language's raw data files and logs malformed lines or line
 * counts that differ between languages. A background thread counts down on the save button, and
 * the shared _active flag stops that countdown when the screen is touched or Back is pressed. The
 * save button stores the choice; both it and a finished countdown hand over to LangameActivity.
 */
package free.langame_it.rivex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.os.BuildCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SplashScreen extends Activity {
	/**
	 * Code of the language pair's fixed side: it selects the flag_it drawable for image_l and is
	 * passed to add4lang on save.
	 */
	String LLANG = "it";
	Map<String, String> map = new HashMap<String, String>();
	/**
	 * Built from the empty map, so it starts empty; as a TreeMap it keeps spinner labels in
	 * alphabetical order, mapping each label to its resource code.
	 */
	Map<String, String> grmap = new TreeMap<String, String>(map);
	/**
	 * Read by the countdown thread and cleared on the UI thread by touch or Back; while true the
	 * countdown keeps running.
	 */
	protected boolean _active = true;
	/**
	 * Countdown length in ms; the thread steps by 100, so 3500 is reached exactly and the equality
	 * test in finally can match.
	 */
	protected int _splashTime = 3500;
	ScoreModel model;
	AnimationDrawable mAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		if (BuildCompat.isAtLeastT()) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					this::onBackPressed);
		}

		final ImageView splash = findViewById(R.id.splashView);
		ImageView imageShare = findViewById(R.id.imageShare);

		splash.setImageResource(R.drawable.android_anim);
		final LinearLayout alt = findViewById(R.id.alt);
		final LinearLayout save = findViewById(R.id.save);
		final TextView btn_text = findViewById(R.id.save_text);
		model = new ScoreModel(this, null);
		
		Locale mLocale = new Locale("en", "US");
		// Each raw resource named a_<code> is one language, e.g. a_engb gives code "engb",
		// Locale("en","gb") and a label like "ENGLISH United Kingdom"; a two-letter code gets no
		// country.
		Field[] raw_fields = R.raw.class.getFields();
		for (int i = 0; i < raw_fields.length; i++) {
			if(raw_fields[i].getName().startsWith("a_")) {
				String str = raw_fields[i].getName().replace("a_", "");
				if (str.length()>2) mLocale =
						new Locale(str.substring(0, 2),str.substring(2,str.length()));
				else mLocale = new Locale(str.substring(0, 2));
				// Montenegro gets a "(latin)" suffix in place of the country name.
				if (mLocale.getISO3Country().equals("MNE")) grmap.put(mLocale.getDisplayLanguage().toUpperCase(Locale.getDefault())+" (latin)", str);
				else grmap.put(mLocale.getDisplayLanguage().toUpperCase(Locale.getDefault())+" "+mLocale.getDisplayCountry(), str);
			}
		}
		final Spinner spinner = findViewById(R.id.spin_t);
		
		MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.spinner_normal, new ArrayList<String>(grmap.keySet()));
		spinner.setAdapter(adapter);
		
		mAnim = (AnimationDrawable) splash.getDrawable();
		final ImageView image_l = findViewById(R.id.image_l);
		int resID = getResources().getIdentifier("flag_" + LLANG, "drawable", getPackageName());
		image_l.setImageResource(resID>0?resID:R.drawable.icon);
		// A stored code at index 1 selects its label; otherwise the device language is tried, then
		// "engb". With no stored code _active is cleared, so the countdown never starts and the
		// user must press save.
		if (model.getAllFormated4()[1]!=null) spinner.setSelection(adapter.getPosition(getKeyFromValue(grmap,model.getAllFormated4()[1]).toString()));
		else {
			spinner.setSelection(adapter.getPosition(getKeyFromValue(grmap,Locale.getDefault().getLanguage()).toString()));
			// getKeyFromValue returns 0 when no code matches, so the lookup label becomes "0" and
			// getPosition yields -1, which triggers the "engb" fallback.
			if (adapter.getPosition(getKeyFromValue(grmap,Locale.getDefault().getLanguage()).toString())<0)
				spinner.setSelection(adapter.getPosition(getKeyFromValue(grmap,"engb").toString()));
			_active = false;
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				ImageView image_n = findViewById(R.id.image_n);
				int resID = getResources().getIdentifier
						("flag_"+grmap.get(spinner.getItemAtPosition(position).toString()),  "drawable", getPackageName());
				if (resID>0) image_n.setImageResource(resID);
				else image_n.setImageResource(R.drawable.icon);
			}

			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// Posting defers starting the animation until the view's message queue runs it after
		// onCreate.
		splash.post(new Starter());

		// Verify the WORDS, ABC and VERBS data files of every language
		String[][] awords = new String[1000][4];
		String[][] aabc = new String[1000][4];
		String[][] aaap = new String[1000][4];
		// Line count of the first language's WORDS file; each later language's count is compared
		// against it.
		Integer ii = 0;
		Integer aap = 0;
		Integer langs = 0;
		for (Map.Entry<String, String> entry : grmap.entrySet()) {
			try {
				Integer ic = 0;
				InputStream is = null;
				String token[], line = null;
				int stringID = getResources().getIdentifier("raw/" + "a_" + entry.getValue(), null, getPackageName());
				if (stringID>0) {
					is = getResources().openRawResource(stringID);
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					while ((line = br.readLine()) != null) {
						if(ic < awords.length) {
							token = line.split(",");
							awords[ic] = token;
							// a line needs at least three fields
							try {
								String first = awords[ic][0];
								String second = awords[ic][1];
								String third = awords[ic][2];
							} catch (Exception e) {
								Log.e("Verification data", "Verification line "+line+" read file error: "+e.getMessage());
							}
						}
						ic++;
					}
					br.close();
					// ABC files below are only checked per line; only WORDS and VERBS counts are
					// compared across languages.
					if ((ii == 0) || (ii.equals(ic))) {
						ii = ic;
					} else {
						Log.e("Verification data:", "Verification data: Lines difference between " + ii.toString() + " and " + ic.toString() + " in file WORDS " + entry.getKey());
					}
				} else {
					Log.e("Verification data:", "Verification data: WORDS file not found for " + entry.getKey());
				}

				ic = 0;
				stringID = getResources().getIdentifier("raw/" + "abc_" + entry.getValue(), null, getPackageName());
				if (stringID>0) {
					is = getResources().openRawResource(stringID);
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					while ((line = br.readLine()) != null) {
						if(ic < aabc.length) {
							token = line.split(",");
							aabc[ic] = token;
							// a line needs at least three fields
							try {
								String first = aabc[ic][0];
								String second = aabc[ic][1];
								String third = aabc[ic][2];
							} catch (Exception e) {
								Log.e("Verification data", "Verification line "+line+" read file error: "+e.getMessage());
							}
						}
						ic++;
					}
					br.close();
				} else {
					Log.i("Verification data:", "Verification data: ABC file not found for " + entry.getKey());
				}

				ic = 0;
				stringID = getResources().getIdentifier("raw/" + "aap_" + entry.getValue(), null, getPackageName());
				if (stringID>0) {
					is = getResources().openRawResource(stringID);
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					while ((line = br.readLine()) != null) {
						if(ic < aaap.length) {
							token = line.split(",");
							aaap[ic] = token;
							// a line needs at least three fields
							try {
								String first = aaap[ic][0];
								String second = aaap[ic][1];
								String third = aaap[ic][2];
							} catch (Exception e) {
								Log.e("Verification data", "Verification line "+line+" read file error: "+e.getMessage());
							}
						}
						ic++;
					}
					br.close();
					if ((aap == 0) || (aap.equals(ic))) {
						aap = ic;
					} else {
						Log.e("Verification data:", "Verification data: Lines difference between " + aap.toString() + " and " + ic.toString() + " in VERBS " + entry.getKey());
					}
				} else {
					Log.i("Verification data:", "Verification data: VERBS file not found for " + entry.getKey());
				}

			} catch (Exception e) {
				Log.i("Verification data", "Verification data main error: "+e.getMessage());
			}
			langs++;
		}

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Stores the selected language's code alongside LLANG; a failure is logged and
					// the screen still closes.
					model.add4lang(0, LLANG, grmap.get(spinner.getSelectedItem().toString()));
					Log.i("Roman", "Roman " + LLANG + " " + grmap.get(spinner.getSelectedItem().toString()));
				} catch (Exception e) {
					Log.d("SQL!", "Error: " + e.getMessage());
				}
				closing();
			}
		});

		alt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPackageName = null;
				try {
					appPackageName = getPackageManager().getInstallerPackageName(getPackageName());
				} catch (Exception e) {
				}
				try {
					// replaceAll takes a regex, so "free." also matches any character after
					// "free"; e.g. free.langame_it.rivex becomes langame_it.rivex.
					String url = getPackageName().replaceAll("free.","");
					// The installer package picks the store link format; an unknown or missing
					// installer falls back to the maker's site.
					if ("com.android.vending".equals(appPackageName)) {

						url = "market://details?id=" + url;
					} else if (appPackageName != null && appPackageName.startsWith("com.amazon")) {

						url = "http://www.amazon.com/gp/mas/dl/android?p=" + url;
					} else if ("com.sec.android.app.samsungapps".equals(appPackageName)) {

						url = "samsungapps://ProductDetail/" + url;
					}
					else url = "http://www.appmaker.example";

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					Log.d("SQL!", "Error: " + e.getMessage());
				}

			}
		});

		imageShare.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent sendIntent =  new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						"I recommend " + getText(R.string.app_name)+" from AppMaker\nhttp://appmaker.example");

		        try {
		            startActivity(Intent.createChooser
							(sendIntent,"Share " + getText(R.string.app_name)));
		        } catch (Exception ex) {
		            Toast.makeText(getApplicationContext(), "Error: " + ex, Toast.LENGTH_SHORT).show();
		        }
		    }
		});
		
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Button text shows 3, 2, 1 at 0, 1000 and 2000 ms; once _active is cleared
					// the text switches to the save label and the loop exits without reaching
					// _splashTime.
					while (_active && (waited < _splashTime)) {
						if(waited == 0){
							runOnUiThread(new Runnable() {
								public void run() {
									btn_text.setText(getString(R.string.change)+" [3]");
								}
							});
						}
						if(waited == 1000){
							runOnUiThread(new Runnable() {
								public void run() {
									btn_text.setText(getString(R.string.change)+" [2]");
								}
							});
						}
						if(waited == 2000){
							runOnUiThread(new Runnable() {
								public void run() {
									btn_text.setText(getString(R.string.change)+" [1]");
								}
							});
						}
						sleep(100);
						// waited only grows while active, so an interrupted countdown never equals
						// _splashTime and closing is skipped.
						if(_active) {
							waited += 100;
						} else { 	
							runOnUiThread(new Runnable() {
								public void run() {
									btn_text.setText(getString(R.string.save));
								}
							});
						}
					}
				} catch (InterruptedException e) {

				} finally {
					// Only a countdown that ran to the end opens the next screen; interruption or
					// a cleared flag leaves the user on this screen.
					if(waited == _splashTime) {
						closing();
					}
				}
			}
		};
		splashTread.start();
	}
	
	/**
	 * Linear search over the map's entries for the first key whose value equals value; returns
	 * Integer 0 when none matches, and callers call toString on the result.
	 */
	public static Object getKeyFromValue(Map<String, String> hm, Object value){
	    for(Object o:hm.keySet()){
	      if(hm.get(o).equals(value)) {
	        return o;
	      }
	    }
	  return 0;
	}

	class Starter implements Runnable {
		public void run() {
			mAnim.start();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The first touch while counting down is consumed only to stop the countdown; later
		// touches reach the views normally.
		if (_active) {
			_active = false;
			return true;
		}
	return super.dispatchTouchEvent(ev);
	}

	/**
	 * Finishes this activity before starting LangameActivity, so Back from there does not return
	 * here.
	 */
	private void closing() {
	this.finish();
	Intent langameAct = new Intent(SplashScreen.this, LangameActivity.class);
	SplashScreen.this.startActivity(langameAct);
	}
	
	@Override
	public void onBackPressed() {
		// Clearing the flag lets the countdown thread exit without calling closing after the
		// activity is gone.
		if (_active) {
			_active = false;
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the model opened in onCreate.
		if (null != model)
			model.close();
	}

	/**
	 * Adapter over the sorted labels; the closed spinner shows text only, while each dropdown row
	 * also shows the language's flag.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		ArrayList<String> items;
		
		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 return getNormalView(position, convertView, parent);
		}
		
		public View getNormalView(int position, View convertView,
                ViewGroup parent) {
			
			LayoutInflater inflater = getLayoutInflater();
			View norm = inflater.inflate(R.layout.spinner_normal, parent, false);
			
			TextView label = norm.findViewById(R.id.lang);
			label.setText(items.get(position));
			
			return norm;
			
		}
		
		public View getCustomView(int position, View convertView,
                ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.spinner_row, parent, false);
            
            TextView label = row.findViewById(R.id.lang);
            label.setText(items.get(position));

            ImageView icon = row.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.icon);
            // Row starts with the app icon and is replaced only when a flag_<code> drawable
            // exists.
            int resID = getResources().getIdentifier("flag_"+grmap.get(items.get(position)),  "drawable", getPackageName());
			if (resID>0) icon.setImageResource(resID);
            
            return row;
		 }
	}

}
