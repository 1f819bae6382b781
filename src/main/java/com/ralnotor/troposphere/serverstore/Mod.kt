/*
 * Holds the server store's config: a base API URL from which two endpoint URLs are derived, a
 * product list, and a public key for JWS verification.
 */
package com.ralnotor.troposphere.serverstore

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.utils.auth.toPublicKey
import java.security.PublicKey

class Mod {
    @ConfigString(path = "api_url")
    lateinit var apiUrl: String
    /**
     * Built on first access, so apiUrl must already be assigned. Reading a lateinit property
     * before that throws.
     */
    val verifyUrl: String by lazy { "$apiUrl/v1/android/purchases/verify" }
    val productsUrl: String by lazy { "$apiUrl/v1/android/products/query" }

    @ConfigArray(path = "products", type = "string")
    lateinit var products: List<String>

    @ConfigString(path = "jws_public_key")
    private lateinit var _jwsPublicKeyPEM: String

    /**
     * Converted from the PEM text once, on first access, and then cached.
     */
    val jwsPublicKey: PublicKey by lazy { _jwsPublicKeyPEM.toPublicKey() }
}
