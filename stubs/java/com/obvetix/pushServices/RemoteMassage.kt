package com.obvetix.pushServices

/**
 * Stand-in for the maker's push-services module (not served): a push as the push host delivered
 * it, with its data map and the wrapped platform message.
 */
class RemoteMassage(val data: Map<String, String>, val message: Any)
