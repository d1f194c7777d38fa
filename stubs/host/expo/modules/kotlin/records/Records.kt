// Stand-in for Expo's record types.
package expo.modules.kotlin.records

annotation class Field

interface Record
