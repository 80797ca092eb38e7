/*
 * Shows a screen that offers a one-time in-app purchase, along with the user's saved profile, a
 * price, an auto-scrolling carousel of benefits and a gold gradient that shifts with the device's
 * gravity reading. onCreate binds views and preferences and fills them, then starts the Checkout
 * billing connection and loads the inventory. The inventory callback flips isPaymentLoaded, which
 * gates every purchase attempt. Tapping activate first asks a pay server whether this device and
 * user already qualify; if so it stores pref_is_amk and reopens the screen, and otherwise it
 * starts the billing purchase. A successful purchase is reported to the same server, after which
 * the flag is stored and the process restarts into MainActivity.
 */
package ru.syvitro.skachat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.helper.Helper;

public class DisableAdsActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = DisableAdsActivity.class.getSimpleName();
    /**
     * Bound to this activity in the constructor and shared by the purchase flow, the inventory and
     * startPayment; onActivityResult forwards billing results to it.
     */
    private final ActivityCheckout mCheckout;
    private LinearLayout root;
    private ProgressBar progressBar;
    private SharedPreferences pref;
    private FrameLayout btnActivate;
    private ImageView btnCancel, cover, icCrown;
    private TextView txtActivate, fullName, txtUserId, txtPrice, txtPriceOff;
    private LinearLayout secPlaylist;
    private RecyclerView rvContent;
    /**
     * Set only by InventoryCallback.onLoaded; until then startPayment returns at once, so a tap
     * made before the inventory finishes loading starts no purchase.
     */
    private boolean isPaymentLoaded = false;
    /**
     * Parallel arrays: index i of titles pairs with index i of subtitles in ContentAdapter, and
     * subtitles.length also bounds the auto-scroll cycle.
     */
    private final String[] titles = new String[]{"Отключить рекламу", "Разовая плата", "Скачать плейлист"};
    private final String[] subtitles = new String[]{"Реклама не будет отображаться", "Вы платите только один раз", "Скачать плейлист один раз"};
    /**
     * Last carousel position that setAutoScroll scrolled to; it starts at -1 so that the first
     * step lands on 0.
     */
    private int pos = -1;
    /**
     * Kept so onDestroy can unregister it; stays null below API 24, where no listener is
     * registered.
     */
    private SensorEventCallback goldCallback;
    /**
     * itemSku starts with a default and may be replaced by loadPaymentData, from the intent or
     * from preferences, before the inventory request is built; uuid is regenerated on each
     * startPayment call and sent as developer_payload by sendPayRequest.
     */
    private String uuid, itemSku = "frogomix.main", name, surname;

    /**
     * The checkout is created from the application-wide billing object when the activity is
     * constructed, before onCreate, so it exists for the whole life of the activity.
     */
    public DisableAdsActivity() {
        this.mCheckout = Checkout.forActivity(this, App.get().getBilling());
    }

    /**
     * Order matters here. The window flag is added before super.onCreate, and initializeComponents
     * binds the views and pref before setData, loadPaymentData and the preference check below read
     * them. The system bar calls run last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setWindowFlag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_ads);
        initializeComponents();
        setData();
        loadPaymentData();
        setGoldAnimation();

        ContentAdapter adapter = new ContentAdapter(titles, subtitles);
        rvContent.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvContent.setAdapter(adapter);

        new LinearSnapHelper().attachToRecyclerView(rvContent);
        rvContent.addItemDecoration(new LinePagerIndicatorDecoration());

        setAutoScroll();

        // Without the pref_vk_enable flag the playlist section is hidden but keeps its space,
        // since INVISIBLE rather than GONE is used.
        if (!pref.getBoolean("pref_vk_enable", false)) {
            secPlaylist.setVisibility(View.INVISIBLE);
        }

        setOnClickListeners(btnCancel, btnActivate);
        // setActionBarTextColor resets all system UI flags, so it has to run before
        // setStatusBarTextColor, which reads the current flags and adds the light status bar flag;
        // swapping the two calls would drop that flag.
        setActionBarTextColor();
        setStatusBarTextColor();
        getDeviceID();
    }

    /**
     * Chooses the SKU and the displayed prices, starts the checkout with PurchaseCallback as its
     * purchase flow, then asks the inventory for all purchases and the chosen SKU. An intent with
     * action notif_payment supplies itemSku, price and priceOff as extras. Any other launch takes
     * prices from preferences, and takes the SKU from pref_payment_item_sku when VK is enabled.
     */
    private void loadPaymentData() {
        Inventory inventory;
        if (getIntent().getAction() != null && getIntent().getAction().equals("notif_payment")) {
            // Returning here skips starting the checkout and loading the inventory, so
            // isPaymentLoaded stays false and startPayment will do nothing.
            if (Helper.isAmk(this)) return;

            itemSku = getIntent().getStringExtra("itemSku");
            String price = getIntent().getStringExtra("price");
            String priceOff = getIntent().getStringExtra("priceOff");

            txtPrice.setText(price);
            txtPriceOff.setText(priceOff);

            mCheckout.start();
            mCheckout.createPurchaseFlow(new PurchaseCallback());

            inventory = mCheckout.makeInventory();
        } else {
            String txtPrice = pref.getString("pref_payment_price", "demo");
            String txtPriceOff = pref.getString("pref_payment_price_off", "demo");

            // Both stored prices must differ from their demo defaults; otherwise only the main
            // price falls back to the default string and the old-price view keeps its layout text.
            if (Helper.isVkEnable(this)
                    && !txtPrice.equals("demo")
                    && !txtPriceOff.equals("demo")) {

                this.txtPrice.setText(txtPrice);
                this.txtPriceOff.setText(txtPriceOff);
            } else {
                this.txtPrice.setText(getResources().getString(R.string.txt_price_default));
            }

            mCheckout.start();
            mCheckout.createPurchaseFlow(new PurchaseCallback());

            inventory = mCheckout.makeInventory();
            if (Helper.isVkEnable(this)) {
                itemSku = pref.getString("pref_payment_item_sku", "frogomix.main");
            }
        }

        // Built after itemSku is final, so the request asks for the same SKU that
        // requests.purchase later uses; InventoryCallback runs when loading ends.
        inventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, itemSku), new InventoryCallback());
    }

    /**
     * Reschedules itself every 2500 ms, so with three subtitles the carousel cycles 0, 1, 2, 0:
     * when pos is 2 it is reset to -1 and the pre-increment yields 0.
     */
    private void setAutoScroll() {
        rvContent.postDelayed(() -> {
            if (pos == subtitles.length - 1) pos = -1;
            rvContent.smoothScrollToPosition(++pos);
            setAutoScroll();
        }, 2500L);
    }

    private void setWindowFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, which identifies the device to the pay server in
     * checkIsAmk, sendPayRequest and sendPaidRequest.
     */
    private String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gated to API 23, the level at which SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists; passing false
     * sets that flag.
     */
    private void setStatusBarTextColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemBarTheme(this, false);
        }
    }

    /**
     * Writes zero to the decor view's system UI flags, clearing any previous ones, and on API 26
     * and later sets only the light navigation bar flag.
     */
    private void setActionBarTextColor() {
        final View decorView = getWindow().getDecorView();
        int flags = 0;
        decorView.setSystemUiVisibility(flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Toggles only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on top of the decor view's current flags:
     * isDark true clears it and false sets it. Below API 23 nothing changes.
     */
    public static void setSystemBarTheme(final Activity activity, final boolean isDark) {
        final View decorView = activity.getWindow().getDecorView();
        int systemUiVisibilityFlags = decorView.getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int darkFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (isDark) {
                systemUiVisibilityFlags &= ~darkFlag;
            } else {
                systemUiVisibilityFlags |= darkFlag;
            }

            decorView.setSystemUiVisibility(systemUiVisibilityFlags);
        }
    }

    /**
     * Fills the header from profile preferences, and missing keys show demo. For example, no name
     * or surname gives "demo demo" and no user id gives "id demo". Any exception is printed, and
     * the steps after it are skipped.
     */
    private void setData() {
        try {
            String cover_image = pref.getString("pref_photo_200", "demo");
            name = pref.getString("pref_name", "demo");
            surname = pref.getString("pref_surname", "demo");

            fullName.setText(name + " " + surname);
            txtUserId.setText("id " + pref.getString("pref_vk_user_id", "demo"));

            Glide.with(getApplicationContext())
                    .load(cover_image)
                    .skipMemoryCache(false)
                    .into(cover);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Must run before any other setup step, since every view field and pref stay null until they
     * are assigned here.
     */
    private void initializeComponents() {
        root = findViewById(R.id.root);
        progressBar = findViewById(R.id.prog_snackbar);
        btnCancel = findViewById(R.id.btn_cancel);
        btnActivate = findViewById(R.id.btn_activate);
        txtActivate = findViewById(R.id.txt_activate);
        cover = findViewById(R.id.cover);
        fullName = findViewById(R.id.full_name);
        txtUserId = findViewById(R.id.user_id);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        secPlaylist = findViewById(R.id.sec_amk);
        rvContent = findViewById(R.id.rv_content);
        icCrown = findViewById(R.id.ic_crown);
        txtPrice = findViewById(R.id.txt_price);
        txtPriceOff = findViewById(R.id.txt_price_off);
    }

    /**
     * Registers a gravity listener at the fastest rate on API 24 and later, since
     * SensorEventCallback needs that level. Each reading rebuilds the gradient on the root, the
     * crown and the activate button from a window of 21 entries of xColors.
     */
    private void setGoldAnimation() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        final int[] xColors = new int[]{
                0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFDFAC14, 0xFFFDD24F, 0xFFDFAC14, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03,
                0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFD19E03, 0xFFDFAC14,
                0xFFFDD24F
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sensorManager.registerListener(goldCallback = new SensorEventCallback() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    super.onSensorChanged(event);

                    // Gravity on the X axis, e.g. "9.81" -> 98, used as offset into the color table
                    String values = String.valueOf(event.values[0]).replaceAll("-", "");
                    // The absolute value is split at the decimal point, and the integer part is
                    // joined to the first decimal digit. For example, -4.27 becomes 4.27, then 4
                    // and 2, so value is 42.
                    String val1 = values.split("\\.")[0];
                    String val2 = values.split("\\.")[1].substring(0, 1);
                    int value = Integer.parseInt(val1 + val2);

                    GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BL_TR;

                    // value is the start of a window of 21 consecutive colors; for 42, entries 42
                    // through 62 form the gradient, drawn from the bottom-left corner to the
                    // top-right corner.
                    GradientDrawable gradientDrawable = new GradientDrawable(orientation, new int[]{
                            xColors[value], xColors[value + 1], xColors[value + 2], xColors[value + 3], xColors[value + 4],
                            xColors[value + 5], xColors[value + 6], xColors[value + 7], xColors[value + 8], xColors[value + 9],
                            xColors[value + 10], xColors[value + 11], xColors[value + 12], xColors[value + 13], xColors[value + 14],
                            xColors[value + 15], xColors[value + 16], xColors[value + 17], xColors[value + 18], xColors[value + 19], xColors[value + 20]
                    });

                    gradientDrawable.setCornerRadius(25f);

                    ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                        @Override
                        public Shader resize(int width, int height) {
                            return new LinearGradient(
                                    0, 0,
                                    width, height,
                                    new int[]{xColors[value], xColors[value + 1], xColors[value + 2], xColors[value + 3]},
                                    new float[]{0, 0.5f, 0.55f, 1}, Shader.TileMode.REPEAT);
                        }
                    };

                    PaintDrawable paintDrawable = new PaintDrawable();
                    paintDrawable.setShape(new RectShape());
                    paintDrawable.setShaderFactory(shaderFactory);

                    // The same drawable instance is set on all three views and is replaced on
                    // every sensor event.
                    root.setBackground(gradientDrawable);
                    icCrown.setBackground(gradientDrawable);
                    btnActivate.setBackground(gradientDrawable);
                }
            }, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Unregisters the gravity listener so that sensor events stop reaching this activity's views
     * after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (goldCallback != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(goldCallback);
        }
        super.onDestroy();
    }

    /**
     * Only the cancel and activate views get this listener; activate needs a ready network and
     * otherwise shows a toast without calling the server.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            finish();
        } else if (v.getId() == R.id.btn_activate) {
            if (Helper.isNetworkReady()) {
                checkIsAmk();
            } else Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the spinner in place of the button label, then asks the pay server whether this device
     * and the VK user id already qualify; the id is sent as default when unset.
     */
    public void checkIsAmk() {
        progressBar.setVisibility(View.VISIBLE);
        txtActivate.setVisibility(View.GONE);

        String defaultValue = "default";
        String userId = pref.getString("pref_vk_user_id", defaultValue);

        App.getPayApi()
                .checkIsAmk(getDeviceID(), userId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                        try {
                            // With a null body neither branch runs, so no payment starts and the
                            // spinner set above stays visible.
                            if (response.body() != null) {
                                String data = response.body().string();

                                JSONObject jsonObject = new JSONObject(data);
                                int status = jsonObject.getInt("status");

                                // Status 1 stores pref_is_amk and relaunches this screen: it
                                // finishes after 200 ms, then restarts with the same intent after
                                // 500 ms. Any other status, a JSON or read error, or a failed call
                                // falls through to startPayment.
                                if (status == 1) {
                                    pref.edit().putBoolean("pref_is_amk", true).apply();

                                    Toast.makeText(DisableAdsActivity.this, R.string.msj_successful, Toast.LENGTH_SHORT).show();

                                    new Handler().postDelayed(() -> finish(), 200L);
                                    new Handler().postDelayed(() -> startActivity(getIntent()), 500L);
                                } else startPayment();
                            }
                        } catch (Exception e) {
                            startPayment();
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                        t.getMessage();

                        startPayment();
                    }
                });
    }

    /**
     * Returns immediately until the inventory has loaded, and this early return also skips the
     * 1500 ms reset below, leaving the spinner from checkIsAmk shown. Otherwise it makes a fresh
     * uuid, and once the checkout is ready it sends the pay request and launches the purchase for
     * itemSku.
     */
    private void startPayment() {
        if (!isPaymentLoaded) return;

        generateUUID();

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                sendPayRequest();

                // The payload argument here is null; the uuid goes only into the server request
                // sent just above.
                requests.purchase(ProductTypes.IN_APP, itemSku, null, mCheckout.getPurchaseFlow());
            }
        });

        // Restores the button label 1500 ms later, whether or not the purchase has completed.
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            txtActivate.setVisibility(View.VISIBLE);
        }, 1500L);
    }

    private void generateUUID() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Reports the attempt with the device id, the user id (demo when unset), the uuid made by
     * startPayment and the full name loaded by setData; the reply is only logged.
     */
    private void sendPayRequest() {
        Map<String, String> data = new HashMap<>();
        data.put("device_id", getDeviceID());
        data.put("user_id", pref.getString("pref_vk_user_id", "demo"));
        data.put("developer_payload", uuid);
        data.put("name", name + " " + surname);

        App.getPayApi()
                .sendPayRequest(data)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                Log.e(TAG, "sendPayRequest response: " + response.raw().message());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (t.getMessage() != null) Log.e(TAG, t.getMessage());
                    }
                });
    }

    /**
     * Billing results come back through this method; forwarding them to the checkout lets its
     * purchase flow deliver them to PurchaseCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the Purchase fields to the pay server. Any HTTP response, whatever its status code,
     * stores pref_is_amk and restarts the app 1500 ms later. A failed call only logs, so the flag
     * is not stored.
     */
    private void sendPaidRequest(Purchase purchase) {
        Map<String, String> data = new HashMap<>();
        data.put("device_id", getDeviceID());
        data.put("user_id", pref.getString("pref_vk_user_id", "demo"));
        data.put("order_id", purchase.orderId);
        data.put("package_name", purchase.packageName);
        data.put("product_id", purchase.sku);
        data.put("purchase_time", String.valueOf(purchase.time));
        data.put("purchase_state", String.valueOf(purchase.state));
        data.put("developer_payload", purchase.payload);
        data.put("purchase_token", purchase.token);

        App.getPayApi()
                .sendPaidRequest(data)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        Log.e(TAG, "");
                        pref.edit().putBoolean("pref_is_amk", true).apply();

                        new Handler().postDelayed(() -> restartApp(), 1500L);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (t.getMessage() != null) Log.e(TAG, t.getMessage());
                    }
                });
    }

    /**
     * Starts MainActivity in a new task, finishes this activity and then ends the process with
     * status 0, so the relaunched app runs in a new process.
     */
    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Binds titles[position] and subtitles[position] to each card. The item count drops the last
     * pair when VK is disabled, giving 2 instead of 3, and it is reread on every call.
     */
    public class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final String[] titles, subtitles;

        public ContentAdapter(String[] titles, String[] subtitles) {
            this.titles = titles;
            this.subtitles = subtitles;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_ads_content_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.txtTitle.setText(titles[position]);
            holder.txtSubtitle.setText(subtitles[position]);
        }

        @Override
        public int getItemCount() {
            return Helper.isVkEnable(DisableAdsActivity.this) ?
                    subtitles.length : subtitles.length - 1;
        }
    }

    /**
     * Holds the title and subtitle views, found once in each inflated card layout.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtTitle, txtSubtitle;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txt_title);
            txtSubtitle = itemView.findViewById(R.id.txt_subtitle);
        }
    }

    /**
     * Marks the inventory as loaded whatever products it returned; this is the only place
     * isPaymentLoaded becomes true.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@NotNull Inventory.Products products) {
            Log.e(TAG, "onLoaded");
            isPaymentLoaded = true;
        }
    }

    /**
     * Receives purchase flow results: a success shows a toast and reports the purchase through
     * sendPaidRequest, while an error picks a toast based on the exception message.
     */
    private class PurchaseCallback extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@NotNull Purchase purchase) {
            Log.e(TAG, "onSuccess");

            Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_payment_successful), Toast.LENGTH_SHORT).show();

            sendPaidRequest(purchase);
        }

        @Override
        public void onError(int response, @NotNull Exception e) {
            // An error without a message returns without logging or showing any toast.
            if (e.getMessage() == null) return;

            Log.e(TAG, "onError: " + e.getMessage());
            // Messages ending with ITEM_ALREADY_OWNED get the owned toast; every other message
            // gets the payment-failed toast.
            if (e.getMessage().endsWith("ITEM_ALREADY_OWNED")) {
                Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_item_owned), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_payment_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws a row of short line segments under the carousel, one per adapter item, and highlights
     * the visible page, sliding the highlight between segments while the user swipes.
     */
    private static class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

        private final Paint mPaint;
        private final AccelerateDecelerateInterpolator mInterpolator;
        private final int mIndicatorHeight;
        /**
         * Lengths are in dp scaled by the system density; at density 2 this gives a 4 px stroke,
         * 32 px segments and 8 px gaps.
         */
        private final float DP = Resources.getSystem().getDisplayMetrics().density;
        private final float mIndicatorStrokeWidth = DP * 2;
        private final float mIndicatorItemLength = DP * 16;
        private final float mIndicatorItemPadding = DP * 4;

        public LinePagerIndicatorDecoration() {
            // Also used by getItemOffsets as the bottom gap added under every item, so the
            // indicator draws inside that strip.
            mIndicatorHeight = (int) (DP * 16);
            mInterpolator = new AccelerateDecelerateInterpolator();
            mPaint = new Paint();
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mIndicatorStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            int itemCount = Objects.requireNonNull(parent.getAdapter()).getItemCount();

            // center horizontally, calculate width and subtract half from center
            float totalLength = mIndicatorItemLength * itemCount;
            // With 3 items at density 2 the row is 3 × 32 + 2 × 8 = 112 px wide, so on a 1080 px
            // wide list indicatorStartX is (1080 − 112) / 2 = 484. With 0 items, max keeps the
            // padding at 0.
            float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
            float indicatorTotalWidth = totalLength + paddingBetweenItems;
            float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

            // center vertically in the allotted space
            float indicatorPosY = parent.getHeight() - mIndicatorHeight / 2F;

            // The line sits halfway into the bottom strip, 16 px above the list's bottom edge at
            // density 2.
            drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

            // find active page (which should be highlighted)
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // The first visible item is the page to highlight; the cast relies on the
            // LinearLayoutManager that onCreate sets.
            int activePosition = layoutManager.findFirstVisibleItemPosition();

            // When no item is visible, only the inactive segments have been drawn.
            if (activePosition == RecyclerView.NO_POSITION) return;

            // find offset of active page (if the user is scrolling)
            final View activeChild = layoutManager.findViewByPosition(activePosition);
            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // on swipe the active item will be positioned from [-width, 0]
            // interpolate offset for smooth animation
            float progress = mInterpolator.getInterpolation(left * -1 / (float) width);

            // progress is how far the active page has scrolled off to the left. left = -width/2
            // gives 0.5, which the accelerate-decelerate curve maps to 0.5, while left = 0 gives 0
            // and the plain indicator.
            drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
        }

        /**
         * Each segment starts itemWidth after the previous one; in the three-item example they
         * start at 484, 524 and 564 px, each 32 px long.
         */
        private void drawInactiveIndicators(Canvas canvas, float indicatorStartX, float indicatorPosY, int itemCount) {
            mPaint.setColor(0x66020205);

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

            float start = indicatorStartX;
            for (int i = 0; i < itemCount; i++) {
                // draw the line for every item
                canvas.drawLine(start, indicatorPosY, start + mIndicatorItemLength, indicatorPosY, mPaint);
                start += itemWidth;
            }
        }

        /**
         * With progress p, the current segment is drawn from p × length to its end and the next
         * segment from its start to p × length, so the highlighted total stays one segment long.
         * For example, p = 0.25 at 32 px gives 24 px plus 8 px. On the last item only the
         * shrinking part is drawn.
         */
        private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition, float progress, int itemCount) {
            mPaint.setColor(0xFF000000);
            float highLength = mIndicatorItemLength;

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;
            if (progress == 0F) {
                // no swipe, draw a normal indicator

                final float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                c.drawLine(highlightStart, indicatorPosY, highlightStart + highLength, indicatorPosY, mPaint);
            } else {
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                // calculate partial highlight

                float partialLength = mIndicatorItemLength * progress;
                // draw the cut off highlight
                c.drawLine(highlightStart + partialLength, indicatorPosY, highlightStart + highLength, indicatorPosY, mPaint);

                // draw the highlight overlapping to the next item as well
                if (highlightPosition < itemCount - 1) {
                    highlightStart += itemWidth;
                    c.drawLine(highlightStart, indicatorPosY, highlightStart + partialLength, indicatorPosY, mPaint);
                }
            }
        }

        /**
         * Reserves mIndicatorHeight below every child, which is the strip onDrawOver draws into.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.bottom = mIndicatorHeight;
        }
    }
}
