/*
 * Defines an exception that carries a required, non-null message and hands it to Exception.
 */
package com.example.humantechnology.net

class RemoteException(override val message: String) : Exception(message)
