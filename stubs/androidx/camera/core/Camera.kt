// Stand-in for CameraX and the camera it drives: the camera that a binding opened.
package androidx.camera.core

interface Camera
