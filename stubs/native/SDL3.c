/* Stand-in for SDL's native library "SDL3": empty, since the stand-in SDLActivity calls none of
   SDL's native code. */
