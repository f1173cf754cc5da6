/*
 * Hosts the Flutter UI and answers its calls on two method channels with native work: Play Billing
 * purchases and price lookups, opening the video player and the reader, waiting for the Room
 * database, and reading bundled license texts. A purchase moves from the "buyProduct" call through
 * queryProductDetails and the billing flow to purchasesUpdatedListener, then to
 * handlePurchasesUpdate and handlePurchase. handlePurchase asks the shop server to confirm the
 * purchase and reports the outcome to Dart as orderSuccess, orderPending, orderUnknown or
 * orderError. currentOrderId carries the Dart order ID across that asynchronous path.
 * billingClient is built and connected in onCreate and disconnected in onDestroy, and both
 * channels exist only once configureFlutterEngine has run.
 */
package pl.alretix.videopoint

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.bumptech.glide.Glide
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.reader.ReaderActivityContract
import pl.alretix.videopoint.reader.ReaderInitRepository
import pl.alretix.videopoint.utils.showToast
import pl.alretix.videopoint.video.VideoActivity
import org.readium.r2.shared.UserException
import timber.log.Timber

/**
 * Both BillingClientStateListener callbacks are empty, so the connection state is checked only
 * through billingClient.isReady when a call arrives.
 */
class MainActivity : FlutterFragmentActivity(), BillingClientStateListener {
    /**
     * Set in configureFlutterEngine; the purchase paths dereference it with !!, so they rely on
     * the engine having been configured first.
     */
    private var methodChannel: MethodChannel? = null
    private var priceMethodChannel: MethodChannel? = null
    /**
     * Holds the Dart order ID between "buyProduct" and the purchase update. It is cleared after
     * the first purchase handled or when the request is rejected, so a later update arriving
     * without a new buyProduct is only logged.
     */
    private var currentOrderId: String? = null
    private lateinit var billingClient: BillingClient
    /**
     * Play Billing delivers every purchase result here, including results of flows started from
     * queryProductDetails.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener{ billingResult, list ->
        handlePurchasesUpdate(billingResult, list)
    }

    /**
     * Registered as a field so the contract is in place before the activity starts. When the
     * reader returns arguments, the publication for that troya is closed inside a lifecycleScope
     * coroutine.
     */
    private val readerLauncher = registerForActivityResult(ReaderActivityContract()) { arguments ->
        if (arguments != null) {
            try {
                lifecycleScope.launch {
                    (application as App).readerInitRepository.close(arguments.troya)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        actionBar?.hide()

        // enablePendingPurchases lets purchases in a pending state reach the listener, where
        // handlePurchase can retry on a "pending" server status.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        // The connection is made asynchronously. Until it is ready, "buyProduct" answers
        // orderError and "getPrices" does nothing.
        billingClient.startConnection(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends the VideoActivity.ACTION_VIDEO_FINISH action so any receiver registered for it
        // learns that this activity is going away.
        sendBroadcast(Intent(VideoActivity.ACTION_VIDEO_FINISH))

        val activity = this
        // A one-off single-thread executor runs both Glide cache clears away from the calling
        // thread; shutdown lets the submitted task finish and then stops the executor.
        Executors.newSingleThreadExecutor().apply {
            submit {
                Glide.get(activity).clearMemory()
                Glide.get(activity).clearDiskCache()
            }
            shutdown()
        }
        billingClient.endConnection()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pl.alretix.videopoint.channel")
        // Dispatches on the method name, and any name not listed gets notImplemented.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "buyProduct" -> {
                    val troya = call.argument<String>("troya")
                    // The order ID is stored before validation and reset below if the request is
                    // rejected.
                    currentOrderId = call.argument<String>("orderID")

                    Log.i(TAG, "${troya}")

                    // The request is rejected when either argument is missing or billing is not
                    // connected, and Dart is told through orderError.
                    if (troya == null || currentOrderId == null || !billingClient.isReady) {
                        runOnUiThread {
                            methodChannel!!.invokeMethod("orderError", null)
                        }
                        currentOrderId = null
                    } else {
                        // Product IDs are "inapp_" plus troya, so troya "123" is queried as
                        // "inapp_123". getPrices uses the same prefix.
                        queryProductDetails("inapp_" + troya)
                    }
                }

                "upgradeDatabaseRoom" -> {
                    lifecycleScope.launch {
                        // Reads writableDatabase from the instance returned by getDatabase, runs a
                        // statement and waits Consts.DELAY_ONE_SEC, repeating until the database
                        // reports open. The reply is then the final isOpen value.
                        while(!VideopointDatabase.getDatabase(this@MainActivity).openHelper.writableDatabase.isOpen) {
                            VideopointDatabase.getDatabase(this@MainActivity).openHelper.writableDatabase.execSQL("")
                            delay(Consts.DELAY_ONE_SEC)
                        }
                        result.success(VideopointDatabase.getDatabase(this@MainActivity).openHelper.writableDatabase.isOpen)
                    }
                }

                "openPlayer" -> {
                    val troya = call.argument<String>("troya")
                    val path = call.argument<String>("path")

                    // The singleton gets the channel and the current user for the player. Each
                    // call starts another collector of the user flow that lasts as long as
                    // lifecycleScope.
                    val singleton = Singleton.getInstance()
                    singleton.methodChannel = methodChannel
                    (application as App).userRepository.collectUser()
                        .onEach { singleton.user = it }
                        .launchIn(lifecycleScope)
                    // troya and path go to VideoActivity as extras even when null.
                    val i = Intent(this, VideoActivity::class.java)
                    i.putExtra("troya", troya)
                    i.putExtra("path", path)
                    startActivity(i)
                }

                "openBook" -> {
                    val troya = call.argument<String>("troya")
                    val path = call.argument<String>("path")

                    val singleton = Singleton.getInstance()
                    singleton.methodChannel = methodChannel
                    (application as App).userRepository.collectUser()
                        .onEach { singleton.user = it }
                        .launchIn(lifecycleScope)

                    // The reader is opened only when both arguments are present. open suspends
                    // inside lifecycleScope, and on success the reader activity is launched, its
                    // result coming back to readerLauncher.
                    if (troya != null && path != null)
                    lifecycleScope.launch {
                        (application as App).readerInitRepository.open(troya, path, this@MainActivity)
                            .onSuccess {
                                val arguments = ReaderActivityContract.Arguments(troya, path)
                                readerLauncher.launch(arguments)
                            }
                            .onFailure { e ->
                                when (e) {
                                    is ReaderInitRepository.CancellationException -> {}
                                    else -> {
                                        val message = (e as? UserException)?.getUserMessage(this@MainActivity) ?: e.message
                                        message?.let {
                                            this@MainActivity.showToast(it, Toast.LENGTH_LONG)
                                        }
                                    }
                                }
                            }

                    }
                }

                "showLicenses" -> {
                    // Maps each license name to its text and returns the map to Dart.
                    val licenses: HashMap<String, String> = HashMap()
                    try {
                        val metadStream = resources.openRawResource(R.raw.third_party_license_metadata)
                        var reader = BufferedReader(InputStreamReader(metadStream))
                        var line:String? = reader.readLine()
                        // Each metadata line holds "offset:length name" of a text in third_party_licenses
                        while (line != null) {
                            // With limit 3 the name keeps its spaces: "0:120 Foo Lib" gives ["0",
                            // "120", "Foo Lib"], so offset 0, length 120 and name "Foo Lib".
                            val metadata  = line.split(":", " ", limit = 3)
                            // The text resource is reopened for each line because
                            // getStringFromInputStream skips from its start and closes it.
                            val textStream = resources.openRawResource(R.raw.third_party_licenses)
                            val licenseText = getStringFromInputStream(textStream, metadata[0].toLong(), metadata[1].toInt())
                            licenses[metadata[2]] = licenseText
                            line = reader.readLine()
                        }
                        reader.close()
                        result.success(licenses)
                    } catch (e: IOException) {
                        // Read failures reach Dart as an error with the code "IOException" and the
                        // stack trace as details.
                        result.error("IOException", e.message, e.stackTraceToString())
                    }
                }

                "getFilesDirPath" -> {
                    result.success(filesDir.path)
                }

                "setTheme" -> {
                    // Dart gets null once Functions.setAppTheme has returned.
                    Functions.setAppTheme(this)
                    result.success(null)
                }

                else -> {
                    result.notImplemented()
                }
            }
        }

        priceMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pl.alretix.videopoint.priceChannel")
        priceMethodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getPrices" -> {
                    // Each ID gets the "inapp_" prefix, so ["12", "34"] becomes ["inapp_12",
                    // "inapp_34"].
                    val troyaList = call.argument<ArrayList<String>>("troyaList")?.map{ "inapp_" + it }
                    Log.i(TAG, "$troyaList")
                    // With a missing or empty list, or with billing not connected, nothing is
                    // queried. Prices reach Dart later as a "setPrices" call on this channel.
                    if(troyaList != null && troyaList.isNotEmpty()) {
                        if(billingClient.isReady) {
                            getProductPrices(troyaList)
                        }
                    }

                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Skips to the offset, then copies at most length bytes in chunks of up to 1024 and decodes
     * them as UTF-8. For length 3000 the reads ask for 1024, 1024 and 952 bytes. Any exception is
     * rethrown wrapped in a RuntimeException.
     */
    private fun getStringFromInputStream(licenseText: InputStream, from: Long, length: Int): String {
        try {
            val buffer = ByteArray(1024)
            val baos = ByteArrayOutputStream()
            licenseText.skip(from)
            // A non-positive length means reading to the end of the stream
            val limit = if (length <= 0) Int.MAX_VALUE else length
            var totalRead = 0
            var bytesRead = licenseText.read(buffer, 0, minOf(limit, buffer.size))

            while (totalRead < limit && bytesRead != -1) {
                baos.write(buffer, 0, bytesRead)
                totalRead += bytesRead
                // Once totalRead reaches limit, this asks for 0 bytes, and the loop then ends on
                // its totalRead check.
                bytesRead = licenseText.read(buffer, 0, minOf(limit - totalRead, buffer.size))
            }

            licenseText.close()

            val byteArray = baos.toByteArray()
            return String(byteArray, Charsets.UTF_8)
        } catch (e: Exception) {
            throw RuntimeException("Failed to read license text.", e)
        }
    }

    /**
     * A null list is ignored for every response code. On OK, only the first purchase finds
     * currentOrderId set, because it is cleared right after. Any further purchases in the same
     * list are only logged.
     */
    private fun handlePurchasesUpdate(billingResult: BillingResult, list: MutableList<Purchase>?) {
        if(list == null) return

        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                for (purchase in list) {
                    Log.i(TAG, "Handle purchase: $purchase")
                    currentOrderId?.let {
                        handlePurchase(purchase, it)
                        currentOrderId = null
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "Purchase canceled by user.")
            }
            else -> {
                Log.i(TAG, "Unknown error occurred.")
            }
        }
    }

    /**
     * Prices come from priceAmountMicros divided by 1,000,000 with two decimals in the default
     * locale: 12990000 becomes "12.99", or "12,99" under a Polish locale. Products without a
     * one-time offer are left out of the map.
     */
    private fun getProductPrices(troyaList: List<String>) {
        val products = troyaList.map { QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(BillingClient.ProductType.INAPP)
            .build() }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    val prices: HashMap<String, String> = HashMap()
                    Log.i(TAG, productDetailsList.toString())

                    for(productDetail in productDetailsList) {

                        val priceString = productDetail.oneTimePurchaseOfferDetails?.let {
                            val price: Long = it.priceAmountMicros
                            String.format(Locale.getDefault(), "%.2f", price.toDouble() / 1000000)
                        }
                        priceString?.let{prices.put(productDetail.productId, priceString)}
                    }
                    // The query callback may run off the main thread, and Flutter channel calls
                    // have to be made on the main thread.
                    runOnUiThread {
                        priceMethodChannel?.invokeMethod("setPrices", prices)
                    }
                }
                // On ITEM_UNAVAILABLE or any other code the result is only logged, and Dart
                // receives no setPrices call.
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    Log.i(TAG, "No products found from query.")
                }
                else -> {
                    Log.i(TAG, "Response code: ${billingResult.responseCode}")
                }
            }
        }
    }

    /**
     * Queries the one product and, on OK, launches the billing flow with every detail returned.
     * The purchase result then arrives at purchasesUpdatedListener. Other codes are only logged,
     * and currentOrderId stays set.
     */
    private fun queryProductDetails(troya: String) {
        val products =  listOf(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(troya)
          .setProductType(BillingClient.ProductType.INAPP)
          .build())

        Log.i(TAG, "Product list: $products")

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        val activity = this

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Log.i(TAG, productDetailsList.toString())

                    val productDetailsParamsList = productDetailsList.map { BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(it)
                        .build() }

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()

                    billingClient.launchBillingFlow(activity, billingFlowParams)
                }
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    Log.i(TAG, "No products found from query.")
                }
                else -> {
                    Log.i(TAG, "Response code: ${billingResult.responseCode}")
                }
            }
        }
    }

    /**
     * Empty: nothing here reconnects, so calls made after a disconnect see isReady as false.
     */
    override fun onBillingServiceDisconnected() {
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
    }

    /**
     * Sends the purchase to the shop server and acts on its "status". "ok" consumes the purchase,
     * "pending" retries after 3 seconds, and anything else, including a null result, sends
     * orderError. With a counter starting at 0 and every reply pending, the server is asked 11
     * times. The counter is then reset to 0 and orderUnknown is sent.
     */
    private fun handlePurchase(purchase: Purchase, orderid: String) {
        val singleton = Singleton.getInstance()
        (application as App).userRepository.collectUser()
            .onEach { singleton.user = it }
            .launchIn(lifecycleScope)
        // Only the first product of the purchase is sent, for example
        // "&sku=inapp_12&token=…&orderid=A1", appended to singleton.credentials.
        val params=  "&sku=" + purchase.products.first() + "&token=" + purchase.purchaseToken + "&orderid=" + orderid
        var executor = Executors.newSingleThreadExecutor()
        var result = Functions.makeRequest(executor,"https://shop.example/rest/purchase.php",   singleton.credentials + params)
        Log.i(TAG, "Result: ${result}")

        val status = result?.getString("status")

        if(status == "ok") {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            Log.i(TAG, "Consume purchase: $consumeParams")

            // Consuming lets the same in-app product be bought again. orderSuccess is sent from
            // the consume callback.
            billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                runOnUiThread {
                    methodChannel!!.invokeMethod("orderSuccess", null)
                }
            }
        }
        else if(status == "pending") {
            if (singleton.pendingAttempts < 10) {
                singleton.setPendingAttemps(singleton.pendingAttempts + 1)

                runOnUiThread {
                    methodChannel!!.invokeMethod("orderPending", null)
                }
                // Each retry gets its own scheduled executor, so the retry runs on that executor's
                // thread. That is why the channel calls inside handlePurchase go through
                // runOnUiThread.
                val scheduler = Executors.newSingleThreadScheduledExecutor()
                scheduler.schedule(
                    { handlePurchase(purchase, orderid) },
                    3,
                    TimeUnit.SECONDS
                )
            } else {
                singleton.setPendingAttemps(0)
                runOnUiThread {
                    methodChannel!!.invokeMethod("orderUnknown", null)
                }
            }
        }
        else {
            runOnUiThread {
                methodChannel!!.invokeMethod("orderError", null)
            }
        }
    }

    companion object {
        private const val TAG = "VDP"
    }
}
