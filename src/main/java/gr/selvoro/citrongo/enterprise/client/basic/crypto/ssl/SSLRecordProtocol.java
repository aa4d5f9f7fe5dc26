package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

/**
 * Describes constants related to the SSL/TLS Record Protocol.
 */
public class SSLRecordProtocol {

    // To prevent people from instantiating this.
    private SSLRecordProtocol() {}

    /**
     *  Maximum length of SSLPlaintext data (fragment).
     */
    final static int MAX_DATA_LENGTH = 1 << 14; //16 Kb


    /**
     *  Maximum length of SSLCompressed data (fragment).
     */
    final static int MAX_COMPRESSED_DATA_LENGTH = 17408;

    /**
     *  Maximum length of SSLCiphertext data (fragment).
     */
    final static int MAX_CIPHERED_DATA_LENGTH = 18432;

    /**
     *  Maximum length of the entire SSL ciphered message including data
     *  and headers.
     */
    final static int MAX_SSL_PACKET_SIZE = 18437;

}
