// Stand-in for Expo's optimized record marker.
package expo.modules.kotlin.types

annotation class OptimizedRecord
