/*
 * Stand-in for the maker's libXecureCrypto.so, the crypto module that can't be had. XecureAppShield
 * only loads it, so it holds no code.
 */
int xecure_crypto_stand_in;
