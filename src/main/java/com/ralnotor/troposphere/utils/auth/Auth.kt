/*
 * Helpers for signed responses: one turns a Base64 X.509 string into an RSA public key, and the
 * others rebuild a compact JWS token by putting a response body back between the header and
 * signature of a detached signature.
 */
package com.ralnotor.troposphere.utils.auth

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.utils.iab.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

fun String.toPublicKey(): PublicKey {
    val publicBytes: ByteArray = Base64.decode(this)
    val keySpec = X509EncodedKeySpec(publicBytes)
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(keySpec)
}

fun CacheResponse.createTokenFromDetached(): String {
    val jwsSignature = getHeader("jws-signature")
    val jwsBody: String = stringValue
    return createTokenFromDetached(jwsSignature, jwsBody)
}

fun createTokenFromDetached(detached: String, body: String): String {
    // A detached value looks like header..signature, so splitting on '.' still yields three parts
    // with an empty middle one.
    val jwsHeader = detached.split('.')
    if (jwsHeader.size != 3) {
        throw IllegalArgumentException("Illegal token")
    } else {
        val urlEncodedBytes = body.toByteArray(charset = Charsets.UTF_8)
        val encodedJwsBody = Base64.encodeWebSafe(urlEncodedBytes, false)
        return "${jwsHeader[0]}.$encodedJwsBody.${jwsHeader[2]}"
    }
}
