/*
 * Fetches a signed list of products from the server and passes it on once its signature is
 * verified. getAvailableSku copies the caller's params into a POST body, adds the purchase history
 * when one is given, and sends the body to the controller's products URL. verifyToken checks a
 * finished response against the controller's JWS public key, and the products claim goes to
 * onSuccess. Failed requests and verification errors both reach onError as a string.
 */
package com.ralnotor.troposphere.serverstore.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.serverstore.ServerStoreController
import com.ralnotor.troposphere.serverstore.billing.HistoryPurchase
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.auth.createTokenFromDetached
import com.ralnotor.troposphere.utils.logging.logError
import io.jsonwebtoken.Jwts
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Implementation of SkuProvider that fetches SKUs from a remote server.
 *
 * @param controller The ServerStoreController providing the products URL and the JWS public key.
 */
class SkuProviderImpl(private val controller: ServerStoreController) : SkuProvider {
    /**
     * Fetches available SKUs from the server.
     */
    override fun getAvailableSku(
        historyPurchases: List<HistoryPurchase>?,
        params: JSONObject,
        onSuccess: (JSONArray) -> Unit,
        onError: (String) -> Unit
    ) {
        val productsUrl = controller.mod.productsUrl

        val body = JSONObject()
        // Params are copied first, so a non-null history replaces any purchase_history key in
        // params. A null history sends params unchanged, and an empty list sends an empty array.
        body.putAll(params)
        historyPurchases?.let {
            body["purchase_history"] = JSONArray(it.map { purchase ->
                json("subscription_id" to purchase.sku, "token" to purchase.token)
            })
        }

        val listener: WebCache.AsyncRequestAdapter = object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(cacheResponse: CacheResponse) {
                try {
                    val token = cacheResponse.createTokenFromDetached()
                    val products = verifyToken(token)

                    // Because this call is inside the try, an exception thrown by onSuccess is
                    // also reported through onError.
                    onSuccess(products)
                } catch (e: Exception) {
                    onError(e.message ?: "")
                }
            }

            override fun requestFailed(cacheResponse: CacheResponse) {
                cacheResponse.logError("ServerStoreQuery")

                // The server's detail.message is used when present; otherwise the message falls
                // back to Controller.getErrorTitle for the status code.
                onError(
                    cacheResponse.jsonResources?.searchString("detail.message")
                        ?: Controller.getErrorTitle(cacheResponse.statusCode)
                )
            }
        }

        val cacheRequest =
            CacheRequest(
                productsUrl,
                listener,
                Request.Method.POST,
                body.bytes,
                "application/json"
        )
        // Same retry policy as purchase validation: 60000 ms initial timeout, 5 retries,
        // multiplier 1f.
        cacheRequest.retryPolicy = DefaultRetryPolicy(60000, 5, 1f)
        cacheRequest.execute()
    }

    /**
     * Verifies a JWT token and extracts available products.
     */
    private fun verifyToken(token: String): JSONArray {
        val jwsObject = Jwts.parser()
            .setSigningKey(controller.mod.jwsPublicKey)
            .build()
            .parseClaimsJws(token)

        return JSONArray(
            jwsObject.body["products"].toString()
        )
    }
}
