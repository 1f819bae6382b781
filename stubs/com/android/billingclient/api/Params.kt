/*
 * Stands in for Google Play Billing's request parameters (com.android.billingclient:billing): the builders StoreImpl
 * fills. The stand-in store sells nothing, so only the purchase token to acknowledge is kept.
 */
package com.android.billingclient.api

/**
 * The builders in this stub ignore every argument except AcknowledgePurchaseParams' token and
 * build empty objects, so no product, offer, type or old token reaches any call; Play Billing's
 * builders keep these in the params they build.
 */
class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = this
        fun build() = BillingFlowParams()
    }

    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(details: ProductDetails) = this
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor() {
        class Builder internal constructor() {
            fun setOldPurchaseToken(token: String) = this
            fun build() = SubscriptionUpdateParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor() {
    class Builder internal constructor() {
        fun setProductList(products: List<Product>) = this
        fun build() = QueryProductDetailsParams()
    }

    class Product private constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this
            fun setProductType(type: String) = this
            fun build() = Product()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(type: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(type: String) = this
        fun build() = QueryPurchaseHistoryParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
