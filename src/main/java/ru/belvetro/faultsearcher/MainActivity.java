/*
 * Main screen of the app: it shows a startup disclaimer, builds the menu list, and opens a link to
 * an ELM327 adapter over either a Bluetooth socket or a TCP socket. SetConnectionTask connects in
 * the background and sends the adapter's init commands, first for the saved protocol and then, if
 * that fails, for each OBDInitStrings protocol in turn. Its results go as messages to mHandler,
 * which updates the state label and button on the UI thread. Connection state, the adapter streams
 * and the database live in static MyApp fields that other screens read. A billing client restores
 * or buys the ad-removal purchase, and the button for it collapses once that purchase is owned.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.commands.protocol.ObdRawCommand;
import com.github.telrilor.obd.enums.OBDInitStrings;
import com.github.telrilor.obd.exceptions.BusInitException;
import com.github.telrilor.obd.exceptions.MisunderstoodCommandException;
import com.github.telrilor.obd.exceptions.NoDataException;
import com.github.telrilor.obd.exceptions.UnableToConnectException;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class MainActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Built and connected in onCreate, then used by querySkuDetails, queryPurchases, the
	 * acknowledgement in handlePurchase and launchBilling. Those calls only do useful work after
	 * setup has reported OK.
	 */
	private BillingClient mbillingClient;

	MyApp app;

	Button connect_elm327_bluetooth_B;
	TextView elm327_connection_state;
	ProgressBar progressBar;

	SharedPreferences sharedPref;

	/**
	 * Passed to BluetoothAdapter.getRemoteDevice, so it holds the chosen device's address. Null or
	 * empty means no device is chosen, and onClick then sends NO_BLUETOOTH_DEVICE_SELECTED instead
	 * of connecting.
	 */
	private String remoteDevice;
	/**
	 * Compared against "0" for Bluetooth. Any other value, not just "1", is handled as Wi-Fi by
	 * onClick, closeConnection and the task.
	 */
	String connection_type;
	String Wi_Fi_Address;
	String Wi_Fi_Port;

	/**
	 * A new task is created on every connect click because an AsyncTask instance can only be
	 * executed once.
	 */
	private SetConnectionTask SetComTask;

	ListView main_menu_list;

	Intent Settings_Intent;
	String TempString;

	BluetoothAdapter btAdapter;
	/**
	 * Request code for the enable-Bluetooth prompt. onActivityResult matches it to open the
	 * settings screen after the user agrees.
	 */
	int REQUEST_ENABLE_BLUETOOTH = 0;

	private BluetoothDevice dev = null;
	/**
	 * Kept so closeConnection can close it. Its streams are published through
	 * MyApp.Elm327InputStream and MyApp.Elm327OutputStream.
	 */
	private BluetoothSocket bleutooth_sock = null;

	Socket wifi_socket;

	private static final String BLUETOOTH_CONNECTION_TYPE = "0";
	private static final String WIFI_CONNECTION_TYPE = "1";

	/**
	 * These keys tie each menu item map to the SimpleAdapter "from" array built in onCreate.
	 */
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_EXTENDED_NAME_TEXT = "extended_text";
	final String ATTRIBUTE_NAME_IMAGE = "image";

	/**
	 * Index-aligned with the main_menu_strings resource array. The menu loop reads this array by
	 * the same index, and StartNewActivity switches on the same positions 0 to 6, so the order
	 * must match in all three places.
	 */
	final int[] menu_item_img = new int[] {
			R.drawable.ic_checkengine_menu,
			R.drawable.ic_read_dtc_elm327_menu_item,
			R.drawable.one_code_search,
			R.drawable.ic_group_of_codes,
			R.drawable.car_faults,
			R.drawable.ic_settings,
			R.mipmap.question
	};

	Button no_ads_B;

	/**
	 * Filled asynchronously by querySkuDetails and keyed by SKU. launchBilling reads from it, so
	 * no entry exists until that query has returned OK.
	 */
	private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
	private String mSkuId = "no_ads_inapp";


	/**
	 * Message codes handled by mHandler. DATA_OK, CLEAR_DTC, VIN_OK, CONFIRMED_OK, PENDING_OK and
	 * PERMANENT_OK are accepted but trigger no action.
	 */
	private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
	private static final int CANNOT_CONNECT_TO_DEVICE = 1;
	private static final int CANNOT_CONNECT_TO_WI_FI_DEVICE = 2;
	private static final int NO_DATA = 3;
	private static final int DATA_OK = 4;
	private static final int CLEAR_DTC = 5;
	private static final int VIN_OK = 6;
	private static final int CONFIRMED_OK = 7;
	private static final int PENDING_OK = 8;
	private static final int PERMANENT_OK = 9;

	/**
	 * For CONNECTION_OK, msg.obj carries the protocol number as a string. For
	 * PRINT_PROTOCOL_NUMBER, it carries the protocol currently being tried.
	 */
	private static final int CONNECTION_OK = 10;
	private static final int ECU_CONNECTION_ERROR = 11;
	private static final int OBD_COMMAND_FAILURE = 12;
	private static final int OBD_COMMAND_FAILURE_IO = 13;
	private static final int OBD_COMMAND_FAILURE_UTC = 14;
	private static final int OBD_COMMAND_FAILURE_IE = 15;
	private static final int OBD_COMMAND_FAILURE_MIS = 16;
	private static final int OBD_COMMAND_FAILURE_NODATA = 17;
	private static final int PRINT_PROTOCOL_NUMBER = 18;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MyApp) getApplicationContext();

		// The disclaimer appears while the stored value is 1. OK stores 0 so it is not shown
		// again, and Cancel closes the activity.
		if (app.getDisplayDisclaimerVal() == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.disclaimer_title).setMessage(R.string.startup_disclaimer_str)
					.setCancelable(true)
					.setNegativeButton(R.string.Cancel_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							})
					.setPositiveButton(R.string.OK_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									app.SaveDisplayDisclaimerVal(0);
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

		// The SQLCipher native libraries must be loaded before the DB is created and opened
		// further down.
		SQLiteDatabase.loadLibs(this);
		setContentView(R.layout.activity_main);

		elm327_connection_state = (TextView) findViewById(R.id.elm327_connection_state);
		connect_elm327_bluetooth_B = (Button) findViewById(R.id.connect_elm327_bluetooth_B);
		connect_elm327_bluetooth_B.setOnClickListener(this);
		elm327_connection_state.setText(R.string.obd_connection_state_off);
		elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOff));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Clears the static flag so a freshly created main screen always starts in the
		// disconnected state.
		MyApp.ConnectionEstablished = false;

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are read here and again in onResume, because the settings screen can change
		// them while this activity is paused.
		remoteDevice = sharedPref.getString("bluetooth_list_preference", null);

		connection_type = sharedPref.getString("connection_type_preference", BLUETOOTH_CONNECTION_TYPE);
		Wi_Fi_Address = sharedPref.getString("wifi_address_preference", "192.168.0.10");
		Wi_Fi_Port = sharedPref.getString("wifi_port_preference", "35000");

		main_menu_list = (ListView) findViewById(R.id.main_list);

		no_ads_B = (Button) findViewById(R.id.no_ads_B);
		OnClickListener OnClickForNoadsB = new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchBilling("no_ads_inapp");
			}
		};
		no_ads_B.setOnClickListener(OnClickForNoadsB);

		// Any default language code containing "ru" selects Russian; every other locale selects
		// English.
		if (Locale.getDefault().getLanguage().contains("ru")) app.setLanguage(DB.RUSSIAN_LANGUAGE);
		else app.setLanguage(DB.ENGLISH_LANGUAGE);

		String[] main_menu_names = getResources().getStringArray(R.array.main_menu_strings);
		String[] main_menu_extended_names = getResources().getStringArray(R.array.main_menu_extended_strings);

		ArrayList<Map<String,Object>> menu_items;
		menu_items = new ArrayList<Map<String,Object>>(main_menu_names.length);
		Map<String, Object> menu_item;

		// The bound comes from the names array, but the extended names and icons are read at the
		// same index. Both must therefore have at least that many entries, or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < main_menu_names.length; i++) {
			menu_item = new HashMap<String, Object>();
			menu_item.put(ATTRIBUTE_NAME_TEXT, main_menu_names[i]);
			menu_item.put(ATTRIBUTE_EXTENDED_NAME_TEXT, main_menu_extended_names[i]);
			menu_item.put(ATTRIBUTE_NAME_IMAGE, menu_item_img[i]);
			menu_items.add(menu_item);
		}

		String[] from = new String[]{ATTRIBUTE_NAME_TEXT, ATTRIBUTE_EXTENDED_NAME_TEXT, ATTRIBUTE_NAME_IMAGE};//список атрибутов элементов
		int[] to = new int[]{R.id.tvMainMenuText, R.id.tvMainMenuExtendedText, R.id.menu_itemImg};//список елементов View, определенных в разметке

		SimpleAdapter smpa = new SimpleAdapter(this, menu_items, R.layout.main_menu_item, from, to);
		main_menu_list.setAdapter(smpa);

		Settings_Intent = new Intent(this, SettingsActivity.class);

		main_menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				StartNewActivity(pos);
			}
		});

		// New purchases are processed only when the response is OK and the list is not null. Every
		// purchase in the list goes to handlePurchase, with no SKU filter.
		mbillingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult,
												   List<Purchase> purchases) {
						int responseCode = billingResult.getResponseCode();

						if ((responseCode == BillingClient.BillingResponseCode.OK) &&
								(purchases != null)) {
							for (Purchase purchase : purchases) {
								handlePurchase(purchase);
							}
						}
					}
				}).build();

		// After a successful setup, SKU details are fetched and earlier purchases are restored.
		// Only purchases whose SKU equals mSkuId are handled. The disconnect callback is empty, so
		// nothing reconnects the client.
		mbillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {

			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					querySkuDetails();

					List<Purchase> purchasesList = queryPurchases();
					for (int i = 0; i < purchasesList.size(); i++) {
						String purchaseId = purchasesList.get(i).getSku();
						if (TextUtils.equals(mSkuId, purchaseId)) {
							handlePurchase(purchasesList.get(i));
						}
					}
				}
			}
		});

		// The ads SDK is initialised only while no_ads is 0. When it is 1, the ad-removal button
		// is collapsed to zero height.
		if (app.no_ads == 0) {
			MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		}

		if (app.no_ads == 1) {
			no_ads_B.requestLayout();
			no_ads_B.getLayoutParams().height = 0;
		}

		// Stored statically so other activities can query the database; onDestroy closes it.
		MyApp.db = new DB(this);
		MyApp.db.open();

		// The spinner starts at the saved car index, and each new selection is saved and mirrored
		// into cur_auto_id.
		app.cur_auto_id = app.getAutoNameId();
		Spinner auto_names_spinner = findViewById(R.id.main_auto_names_spinner);
		auto_names_spinner.setSelection(app.cur_auto_id);
		auto_names_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				app.saveAutoNameId(position);
				app.cur_auto_id = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reached after the enable prompt from NO_BLUETOOTH_DEVICE_SELECTED. If the user turned
		// Bluetooth on, the settings screen opens so a device can be picked.
		if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
			if (resultCode == RESULT_OK) {
				startActivity(Settings_Intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress bar and restores touch in case a connection task is still running,
		// then closes both sockets and the database.
		progressBar.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		closeConnection();
		MyApp.db.close();
	}

	/**
	 * Only the PURCHASED state removes ads, and it does so at once. Acknowledgement is sent only
	 * when the purchase is not yet acknowledged. The toast appears on any acknowledgement
	 * response, whatever its result code.
	 */
	void handlePurchase(final Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			payComplete();
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Toast.makeText(getApplicationContext(), R.string.purchase_ack_ok, Toast.LENGTH_LONG).show();
					}
				};

				mbillingClient.acknowledgePurchase(acknowledgePurchaseParams,
						ackPurchaseResponseListener);
			}
		}
	}

	/**
	 * Asks for details of the single in-app SKU in mSkuId. An OK response stores each returned
	 * entry in mSkuDetailsMap under its SKU.
	 */
	private void querySkuDetails() {
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		List<String> skuList = new ArrayList<> ();
		skuList.add(mSkuId);
		skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mbillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						int responseCode = billingResult.getResponseCode();
						if (responseCode == BillingClient.BillingResponseCode.OK) {
							for (SkuDetails skuDetails : skuDetailsList) {
								mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
							}
						}
					}
				});
	}

	/**
	 * Returns the in-app purchases the billing client already knows about, read synchronously.
	 */
	private List<Purchase> queryPurchases() {
		Purchase.PurchasesResult purchasesResult = mbillingClient.queryPurchases(
				BillingClient.SkuType.INAPP);
		return purchasesResult.getPurchasesList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		remoteDevice = sharedPref.getString("bluetooth_list_preference", null);

		connection_type = sharedPref.getString("connection_type_preference", BLUETOOTH_CONNECTION_TYPE);
		Wi_Fi_Address = sharedPref.getString("wifi_address_preference", "192.168.0.10");
		Wi_Fi_Port = sharedPref.getString("wifi_port_preference", "35000");

		// The static flag persists while other screens are shown, so the label and button are
		// rebuilt from it. The protocol shown is the saved init string id.
		if (!MyApp.ConnectionEstablished) {
			elm327_connection_state.setText(R.string.obd_connection_state_off);
			elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOff));
			connect_elm327_bluetooth_B.setText(R.string.connect_elm327);
		}else{
			String connection_state_text = getString(R.string.obd_connection_state_on)
					+ " (" + getString(R.string.protocol_number_elm327) + " "
					+ app.getInitStringId() + ")";
			elm327_connection_state.setText(connection_state_text);
			elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOn));
			connect_elm327_bluetooth_B.setText(R.string.disconnect_elm327);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.connect_elm327_bluetooth_B:
				// Example: when not connected, in Bluetooth mode and with an empty device address,
				// the handler receives NO_BLUETOOTH_DEVICE_SELECTED, shows a toast, and either
				// asks to enable Bluetooth or opens settings. Wi-Fi mode starts the task with no
				// pre-check. When connected, the same button disconnects.
				if (!MyApp.ConnectionEstablished) {
					if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
						if (remoteDevice != null && !"".equals(remoteDevice)) {
							SetComTask = new SetConnectionTask();
							SetComTask.execute();
						} else {
							mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
						}
					}else{
						SetComTask = new SetConnectionTask();
						SetComTask.execute();
					}
				}else{
					closeConnection();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Positions follow the menu array order. Only position 1 needs an established connection; the
	 * other positions open their screens directly.
	 */
	public void StartNewActivity(int position_index) {
		switch (position_index) {
			case 0:
				Intent intent_trouble_codes_elm327 = new Intent(this, TroubleCodesELM327Activity.class);
				startActivity(intent_trouble_codes_elm327);
				break;
			case 1:
				if (MyApp.ConnectionEstablished) {
					Intent intent_live_data_elm327 = new Intent(this, LiveDataELM327Activity.class);
					startActivity(intent_live_data_elm327);
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.obd_connection_state_off)
							.setMessage(R.string.connection_need_message)
							.setCancelable(false)
							.setNegativeButton("ОК",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
			case 2:
				Intent intent_search_codes_db = new Intent(this, CodesActivitydb.class);
				startActivity(intent_search_codes_db);
				break;
			case 3:
				Intent intent_search_packets_of_codes = new Intent(this, CodesCreatePacketActivity.class);
				startActivity(intent_search_packets_of_codes);
				break;
			case 4:
				Intent intent_tecdoc_mod_act = new Intent(this, Systems_List_Activity.class);
				startActivity(intent_tecdoc_mod_act);
				break;
			case 5:
				Intent intent_settings = new Intent(this, SettingsActivity.class);
				startActivity(intent_settings);
				break;
			case 6:
				Intent intent_about = new Intent(this, AboutActivity.class);
				startActivity(intent_about);
				break;
			default:
				break;
		}
	}

	/**
	 * Uses the cached SkuDetails for the id, so this relies on querySkuDetails having completed
	 * with OK beforehand.
	 */
	public void launchBilling(String skuId){
		BillingFlowParams billingFlowParams = BillingFlowParams
				.newBuilder()
				.setSkuDetails(mSkuDetailsMap.get(skuId))
				.build();
		mbillingClient.launchBillingFlow(this, billingFlowParams);
	}

	/**
	 * Sets no_ads on the MyApp instance and collapses the ad-removal button to zero height, as
	 * onCreate does.
	 */
	private void payComplete () {
		app.no_ads = 1;
		if (app.no_ads == 1) {
			no_ads_B.requestLayout();
			no_ads_B.getLayoutParams().height = 0;
		}
	}

	/**
	 * The Handler is created with no Looper while the activity field initialises on the main
	 * thread. Messages posted from the background task therefore run here, where UI changes are
	 * allowed.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case NO_BLUETOOTH_DEVICE_SELECTED:
					makeToast(getString(R.string.text_bluetooth_nodevice));
					// If the adapter is off, the enable prompt is started for a result, so
					// onActivityResult can open settings afterwards. Otherwise settings open at
					// once so a device can be chosen.
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (!btAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
					}else{
						startActivity(Settings_Intent);
					}
					break;
				case CANNOT_CONNECT_TO_DEVICE:
					makeToast(getString(R.string.text_bluetooth_error_connecting));
					// After a failed Bluetooth connect, the enable prompt is shown only when the
					// adapter is off, and no result is awaited.
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (!btAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enableBtIntent);
					}
					break;
				case CANNOT_CONNECT_TO_WI_FI_DEVICE:
					makeToast(getString(R.string.text_wifi_error_connecting));
					break;
				case NO_DATA:
					makeToast(getString(R.string.text_dtc_no_data));
					break;
				case VIN_OK:
					break;
				case PENDING_OK:
					break;
				case PERMANENT_OK:
					break;
				case CLEAR_DTC:
					break;
				case CONFIRMED_OK:
					break;
				case DATA_OK:
					break;
				case CONNECTION_OK:
					// The connected flag is set here, on the UI thread, once the task reports
					// success. msg.obj holds the protocol number.
					TempString = getString(R.string.obd_connection_state_on)
							+ " (" + getString(R.string.protocol_number_elm327) + " "
							+ msg.obj + ")";
					elm327_connection_state.setText(TempString);
					elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOn));
					connect_elm327_bluetooth_B.setText(R.string.disconnect_elm327);
					MyApp.ConnectionEstablished = true;
					break;
				case ECU_CONNECTION_ERROR:
					// The transport opened but no protocol initialised, so the socket is closed
					// and the UI is reset before the long toast.
					closeConnection();
					makeToastLong(getString(R.string.ecu_connection_not_ok));
					break;
				case OBD_COMMAND_FAILURE_IO:
					makeToast(getString(R.string.text_obd_command_failure) + " IO");
					break;
				case OBD_COMMAND_FAILURE_UTC:
					makeToast(getString(R.string.text_obd_command_failure) + " UTC");
					break;
				case OBD_COMMAND_FAILURE_IE:
					makeToast(getString(R.string.text_obd_command_failure) + " IE");
					break;
				case OBD_COMMAND_FAILURE_MIS:
					makeToast(getString(R.string.text_obd_command_failure) + " MIS");
					break;
				// A no-data failure is reported to the user with the "no errors" text.
				case OBD_COMMAND_FAILURE_NODATA:
					makeToastLong(getString(R.string.text_noerrors));
					break;
				// Shows the protocol currently being tried on the connect button while the search
				// runs.
				case PRINT_PROTOCOL_NUMBER:
					connect_elm327_bluetooth_B.setText(getString(R.string.connect_by_protocol)
							+ " " + msg.obj);
					break;
				default:
					break;
			}
			return false;
		}
	});

	public void makeToast(String message){
		Toast toast = Toast.makeText(getApplicationContext(),
				message, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void makeToastLong(String message){
		Toast toast = Toast.makeText(getApplicationContext(),
				message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Both sockets are closed whichever transport is selected; only the order differs. Then the
	 * label and button are reset and the static flag is cleared.
	 */
	public void closeConnection() {
    	// Close the communications sockets
		if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
			closeBluetoothSocket(bleutooth_sock);
			closeWiFiSocket();
			elm327_connection_state.setText(R.string.obd_connection_state_off);
			elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOff));
			connect_elm327_bluetooth_B.setText(R.string.connect_elm327);
			MyApp.ConnectionEstablished = false;
		}else{
			closeWiFiSocket();
			closeBluetoothSocket(bleutooth_sock);
			elm327_connection_state.setText(R.string.obd_connection_state_off);
			elm327_connection_state.setTextColor(getResources().getColor(R.color.colorConnectionOff));
			connect_elm327_bluetooth_B.setText(R.string.connect_elm327);
			MyApp.ConnectionEstablished = false;
		}
	}

	/**
	 * Returns 1 on success and 0 on any failure. Example: a port of "abc" throws
	 * NumberFormatException, the method posts CANNOT_CONNECT_TO_WI_FI_DEVICE and returns 0. An
	 * unreachable host takes the same path.
	 */
	public int ConnectWiFiSocket(){
		try {
			int port = Integer.parseInt(Wi_Fi_Port);
			wifi_socket = new Socket(Wi_Fi_Address, port);
			MyApp.Elm327InputStream = wifi_socket.getInputStream();
			MyApp.Elm327OutputStream = wifi_socket.getOutputStream();
		} catch (Exception e1) {
			mHandler.obtainMessage(CANNOT_CONNECT_TO_WI_FI_DEVICE).sendToTarget();
			return 0;
		}
		return 1;
	}

	/**
	 * Same 1 or 0 contract as ConnectWiFiSocket. Discovery is cancelled before connecting. The
	 * getRemoteDevice call sits outside the try block, so its exceptions are not turned into a
	 * CANNOT_CONNECT_TO_DEVICE message.
	 */
	public int ConnectBluetoothSocket() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		dev = btAdapter.getRemoteDevice(remoteDevice);
		btAdapter.cancelDiscovery();
		try {
			bleutooth_sock = BluetoothManager.connect(dev);
			MyApp.Elm327InputStream = bleutooth_sock.getInputStream();
			MyApp.Elm327OutputStream = bleutooth_sock.getOutputStream();
		} catch (Exception e1) {
			mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
			return 0;
		}
		return 1;
	}

	/**
	 * Null means nothing was opened. An IOException from close is ignored.
	 */
	public void closeBluetoothSocket(BluetoothSocket bl_sock) {
		if (bl_sock != null) {
			try {
				bl_sock.close();
			} catch (IOException e) {
			}
		}
	}

	public void closeWiFiSocket(){
		if (wifi_socket != null) {
			try {
				wifi_socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs the connect and protocol search off the UI thread and reports only through mHandler
	 * messages. The flags and protocol_number belong to each task instance.
	 */
	private class SetConnectionTask extends AsyncTask<String, Integer, String> {

		boolean init_error_occured = false;
		boolean connection_error_occured = false;

		/**
		 * A 1-based index into OBDInitStrings.values(). It is the value saved with setInitStringId
		 * when the search succeeds.
		 */
		int protocol_number = 1;

		@Override
		protected void onPreExecute() {
			// The bar's maximum is the number of protocols. The window ignores touches until
			// onPostExecute, which blocks repeat clicks during the search.
			progressBar.setMax(OBDInitStrings.values().length);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

		@Override
		protected String doInBackground(String... params) {

			// A value of -1 means no protocol is saved yet, so the saved-protocol step is skipped
			// and the search starts directly.
			int init_string_id = app.getInitStringId();

			// The lock is the task object itself, and each click makes a new task, so the lock is
			// per task.
			synchronized (this) {

				// On a transport failure the connect method has already posted its error, so the
				// method returns null at once. onPostExecute still runs and restores the UI.
				if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
					if (ConnectBluetoothSocket() != 1) {
						return null;
					}
				}else{
					if (ConnectWiFiSocket() != 1) {
						return null;
					}
				}

				if (init_string_id != -1) {

					// The saved protocol's init string is split on ';' into raw commands, which
					// run in order. A misunderstood command is skipped and the next one runs. Any
					// other exception stops the list and marks an init error, and an IOException
					// also marks a transport error.
					String [] commands = OBDInitStrings.fromValue(init_string_id).getInitString().split(";");
					for (String command: commands) {
						if (command != "") {
							try {
								ObdCommand init_command = new ObdRawCommand(command);
								init_command.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
							} catch (IOException e) {
								connection_error_occured = true;
								init_error_occured = true;
								break;
							} catch (InterruptedException e) {
								init_error_occured = true;
								break;
							} catch (UnableToConnectException e) {
								init_error_occured = true;
								break;
							} catch (BusInitException e) {
								init_error_occured = true;
								break;
							} catch (MisunderstoodCommandException e) {
							} catch (NoDataException e) {
								init_error_occured = true;
								break;
							} catch (Exception e) {
								init_error_occured = true;
								break;
							}
						}
					}
				}
				// Example: saved id 3 fails, so the search starts at protocol 1. Each protocol is
				// tried only while the previous one failed; if protocol 2 succeeds, the flag
				// clears, no later protocol runs, and 2 is saved. Here non-IO errors do not stop
				// the command list, and an IOException ends only that protocol's commands.
				if (init_error_occured || init_string_id == -1) {
					// try every protocol in turn until one initialises without errors
					init_error_occured = true;
					for (final OBDInitStrings obdInitStrings : OBDInitStrings.values()) {
						String [] commands = obdInitStrings.getInitString().split(";");
						if (init_error_occured) {
							// Reports the protocol about to be tried, which moves the bar and
							// changes the button text.
							onProgressUpdate(protocol_number);
							init_error_occured = false;
							for (String command: commands) {
								if (command != "") {
									try {
										ObdCommand init_command = new ObdRawCommand(command);
										init_command.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
									} catch (IOException e) {
										connection_error_occured = true;
										init_error_occured = true;
										break;
									} catch (InterruptedException e) {
										init_error_occured = true;
									} catch (UnableToConnectException e) {
										init_error_occured = true;
									} catch (BusInitException e) {
										init_error_occured = true;
									} catch (MisunderstoodCommandException e) {
									} catch (NoDataException e) {
										init_error_occured = true;
									} catch (Exception e) {
										init_error_occured = true;
									}
								}
							}
							if (!init_error_occured) {
								app.setInitStringId(protocol_number);
							}else{
								protocol_number++;
							}
						}
					}
				}

				// The final flag decides the result. Success sends the saved protocol id; failure
				// sends ECU_CONNECTION_ERROR, which makes the handler close the connection.
				if (init_error_occured) {
					mHandler.obtainMessage(ECU_CONNECTION_ERROR).sendToTarget();
				}else{
					mHandler.obtainMessage(CONNECTION_OK, String.valueOf(app.getInitStringId())).sendToTarget();
				}

				// An IOException during any attempt also posts the transport error. This still
				// happens if a later protocol succeeded, so it can follow CONNECTION_OK.
				if (connection_error_occured) {
					mHandler.obtainMessage(connection_type.equals(BLUETOOTH_CONNECTION_TYPE)
							? CANNOT_CONNECT_TO_DEVICE : CANNOT_CONNECT_TO_WI_FI_DEVICE).sendToTarget();
				}
				// A non-null empty result distinguishes finishing the search from the null
				// returned on transport failure. onPostExecute does not look at the value.
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Sets the bar to the protocol number and posts it to the handler for the button text.
			progressBar.setProgress(values[0]);
			mHandler.obtainMessage(PRINT_PROTOCOL_NUMBER, String.valueOf(values[0])).sendToTarget();
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

		@Override
		protected void onCancelled() {
		}

	}

}
