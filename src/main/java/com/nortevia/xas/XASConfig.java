package com.nortevia.xas;

/**
 * Codes in each group start at 1; only SSL_VERSION reserves 0, for a version left undefined.
 */
public interface XASConfig {
	// SSL 버전 설정 정보
	interface SSL_VERSION {
		public static final int TLS_NOT_DEFINED = 0;								// 상수 정의되지 않음
		public static final int TLS10 = 1;					    					// TLS1.0
		public static final int TLS11 = 2;											// TLS1.1
		public static final int TLS12 = 3;											// TLS1.2
	}

	interface SSL_TYPE {
		public static final int INTERNAL = 1;										// 내부에서 생성
		public static final int EXTERNAL = 2;										// 외부에서 전달
	}

	interface HASH_ALGORITHM {
		public static final int SHA1 = 1;												// SHA1
		public static final int SHA256 = 2;										// SHA256
	}

}
