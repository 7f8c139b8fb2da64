// Stand-in for the bundled crypto library's token that grants access to secret key material.
package keyaccess

class KeyAccessToken
