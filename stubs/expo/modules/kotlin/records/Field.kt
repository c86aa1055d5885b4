// Stand-in for the Expo runtime (expo.modules.kotlin): marks a Record's field.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
annotation class Field
