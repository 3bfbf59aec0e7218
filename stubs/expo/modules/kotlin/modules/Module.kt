// Stand-in for the Expo modules host (expo-modules-core), which loads a module in the app. Written from
// PicoRuntimeModule's calls alone: a module hands the host its definition.
package expo.modules.kotlin.modules

abstract class Module {
    abstract fun definition(): ModuleDefinition
}
