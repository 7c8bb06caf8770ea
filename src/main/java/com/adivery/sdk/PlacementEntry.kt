/*
 * Links a placement id and its network-side id to the network config and its running stream.
 */
package com.adivery.sdk

import android.content.Context

class PlacementEntry<S>(
    val placementId: String,
    val networkPlacement: String,
    val network: AdRequest.NetworkConfig,
    val stream: AdStream<S, Context>
)
