/*
 * Posts purchases to a validation endpoint and turns the signed reply into ValidatedProduct
 * objects. validatePurchase builds a JSON body with one entry per purchase and sends it.
 * checkResponse rebuilds a token from the response, and verifyToken checks it against jwtPublicKey
 * and reads its purchases claim. Each entry of that claim is tagged with the token. Request
 * failures, and any exception raised while checking the reply, end in onValidationError.
 */
package com.ralnotor.troposphere.serverstore.network

import com.android.billingclient.api.Purchase
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.serverstore.model.ValidatedProduct
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.auth.createTokenFromDetached
import com.ralnotor.troposphere.utils.logging.TropoLogger
import com.ralnotor.troposphere.utils.logging.logError
import io.jsonwebtoken.Jwts
import org.jsonmap.JSONArray
import java.net.HttpURLConnection
import java.security.PublicKey

/**
 * Implementation of PurchaseValidator that validates purchases against a remote server.
 *
 * @param endpointUrl The URL of the server endpoint for purchase validation.
 * @param jwtPublicKey The public key used for verifying JWT tokens.
 */
class PurchaseValidatorImpl(
    private val endpointUrl: String,
    private val jwtPublicKey: PublicKey
) : PurchaseValidator {

    override fun validatePurchase(
        purchases: List<Purchase>,
        offerCode: String?,
        onValidationComplete: (List<ValidatedProduct>) -> Unit,
        onValidationError: (CacheResponse) -> Unit
    ) {
        val params = purchases.map { purchase ->
            val productId = purchase.products.first()
            val purchaseToken = purchase.purchaseToken
            val json = Utils.json(
                "subscription_id", productId,
                "token", purchaseToken,
            )

            // The same offer code is attached to every entry, giving
            // {"purchases":[{"subscription_id":…,"token":…,"used_offer_code":…}]}.
            if (offerCode != null) {
                json["used_offer_code"] = offerCode
            }

            json
        }
        val body = Utils.json(
            "purchases", JSONArray(params)
        )

        val listener = object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(cacheResponse: CacheResponse) {
                TropoLogger.d("ServerStoreController", "verify response: ${cacheResponse.stringValue}")
                checkResponse(cacheResponse, onValidationComplete, onValidationError)
            }

            override fun requestFailed(cacheResponse: CacheResponse) {
                cacheResponse.logError("ServerStoreVerify")
                onValidationError(cacheResponse)
            }
        }

        val cacheRequest = CacheRequest(
            endpointUrl,
            listener,
            Request.Method.POST,
            body.bytes,
            "application/json"
        )
        // This Volley policy starts with a 60000 ms timeout and allows up to 5 retries. Volley
        // adds the timeout times the multiplier after each retry, so with 1f it doubles: 60 s, 120
        // s, 240 s.
        cacheRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            5,
            1f
        )
        cacheRequest.execute()
    }

    /**
     * Processes the server response and invokes the appropriate callback.
     */
    private fun checkResponse(
        cacheResponse: CacheResponse,
        onValidationComplete: (List<ValidatedProduct>) -> Unit,
        onValidationError: (CacheResponse) -> Unit
    ) {
        try {
            // If the token fails signature verification, parseClaimsJws throws and the catch below
            // reports an error.
            val signedToken = cacheResponse.createTokenFromDetached()
            val purchases = verifyToken(signedToken)
                .toJSONList()
                .map {
                    // Each product carries the whole signed token, so the token is stored along
                    // with the cached JSON.
                    it["server_store_subscription_token"] = signedToken
                    ValidatedProduct.fromJson(it)
                }

            // Because this call is inside the try, an exception thrown by onValidationComplete
            // also becomes an onValidationError call.
            onValidationComplete(purchases)
        } catch (e: Exception) {
            // The failure is reported as a synthetic HTTP 500 response whose body is the exception
            // message, or empty bytes if there is no message.
            onValidationError(
                CacheResponse(
                    "error",
                    (e.message ?: "").toByteArray(),
                    HttpURLConnection.HTTP_INTERNAL_ERROR
                )
            )
        }
    }

    /**
     * Verifies a JWT token and extracts purchase data.
     */
    private fun verifyToken(token: String): JSONArray {
        val jwsObject = Jwts.parser()
            .setSigningKey(jwtPublicKey)
            .build()
            .parseClaimsJws(token)

        // The claim is stringified and reparsed, so it must serialize to JSON array text.
        return JSONArray(
            jwsObject.body["purchases"].toString()
        )
    }
}
