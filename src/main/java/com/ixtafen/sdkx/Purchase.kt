package com.ixtafen.sdkx

/**
 * A store purchase handed to SdkXComponent.verifyPurchase.
 */
class Purchase
