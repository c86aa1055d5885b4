// Stand-in for CameraX and the camera it drives, which no registry serves here: what can be bound
// to the camera.
package androidx.camera.core

abstract class UseCase
