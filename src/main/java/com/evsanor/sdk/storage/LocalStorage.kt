package com.evsanor.sdk.storage

/**
 * Storage of the SDK's own state. PressReader creates one with each instance.
 */
class LocalStorage
