// Stand-in for Play services' com.google.android.gms.common.api Scope and ApiException (not served
// here); only what the app uses.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)

class ApiException(val statusCode: Int) : Exception("$statusCode: ")
