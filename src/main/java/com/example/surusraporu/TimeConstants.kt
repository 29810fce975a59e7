package com.example.surusraporu

/**
 * Uygulama genelinde kullanılan zaman sabitleri.
 * Tüm sürelerin tek bir merkezden yönetilmesini sağlar.
 */
object TimeConstants {
    // Zaman birimleri (milisaniye cinsinden)
    const val SECOND_MS = 1000L
    /**
     * Int times Long yields Long, so every constant here stays Long; DAY_MS is 86,400,000.
     */
    const val MINUTE_MS = 60 * SECOND_MS
    const val HOUR_MS = 60 * MINUTE_MS
    const val DAY_MS = 24 * HOUR_MS

    // Konum servisi için güncelleme aralıkları
    const val LOCATION_UPDATE_INTERVAL_MS = 15 * SECOND_MS  // 15 saniye
    const val LOCATION_MIN_UPDATE_INTERVAL_MS = 10 * SECOND_MS  // 10 saniye

    /**
     * Equals 120,000 ms.
     */
    const val INACTIVITY_TIMEOUT_MS = 2 * MINUTE_MS // 2 dakika

    // Filtreler için gerekli sabitler
    const val FILTER_REFRESH_INTERVAL_MS = 10 * MINUTE_MS // 10 dakika

}
