// Stand-in for React Native's view manager type.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
