/* Stand-in for the native library libncmobilesdk_base (placeholder until the configuration issue). */
