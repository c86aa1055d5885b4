// Stand-in for the Expo runtime (expo.modules.kotlin): marks a class whose fields cross to JavaScript.
package expo.modules.kotlin.records

interface Record
