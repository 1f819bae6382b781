package com.ralnotor.troposphere.serverstore.billing

private const val TAG = "ServerStore"
