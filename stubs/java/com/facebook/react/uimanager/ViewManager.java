// Stand-in for React Native's ViewManager: a native view type for the JS side (none are built here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
