// Stand-in for the sign-in models of the app maker's com.obvetix.regiocastapi module, which can't be had.
package com.obvetix.regiocastapi.model.login

data class Profile(val userId: String? = null, val email: String? = null)

data class Schema(val id: String? = null)

data class Update(val favourites: List<String>? = null)

data class ResponseError(val message: String? = null)
