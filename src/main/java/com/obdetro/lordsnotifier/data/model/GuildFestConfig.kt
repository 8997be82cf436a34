package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization decodes input that lacks a key by using that
 * default. minPoints is the lower bound and maxPoints the upper bound, not the other way round.
 */
@Serializable
data class GuildFestConfig(
    val autoTakeEnabled: Boolean = true,       // По умолчанию ВКЛ
    val minPoints: Int = 135,                  // МИНИМУМ (НЕ max!)
    val maxPoints: Int = 352,                  // МАКСИМУМ (НЕ min!)
    val preferPersonal: Boolean = true,        // Личные > Клановые
    
    val deleteEnabled: Boolean = true,         // По умолчанию ВКЛ
    val deleteKeepFromPoints: Int = 130,       // Порог очков, от которого задания не удаляются
    val deleteUnlimited: Boolean = true,       // Удалять без ограничений
    val maxDeletesPerDay: Int = 50,            // Максимум удалений в день
    
    val allowFastMissions: Boolean = true,     // Разрешить быстрые миссии
    val allowGatherMissions: Boolean = true,   // Разрешить миссии сбора
    val allowHellEventMissions: Boolean = false, // Разрешить миссии hell event
    
    val useSpeedupsEnabled: Boolean = false,   // Применять ускорения
    val useGuildCoinsEnabled: Boolean = false, // Использовать монеты гильдии
)
