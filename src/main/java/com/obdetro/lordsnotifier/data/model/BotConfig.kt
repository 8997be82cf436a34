/*
 * Holds one account's settings as a single serializable record: a required iggId plus one section
 * per feature, each falling back to its own default config.
 */
package com.obdetro.lordsnotifier.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats every parameter with a default as optional, so input missing a
 * section decodes to that section's default instance, while input missing iggId fails to decode.
 */
@Serializable
data class BotConfig(
    val iggId: String,
    val shieldProtection: ShieldProtectionConfig = ShieldProtectionConfig(),
    val bank: BankConfig = BankConfig(),
    val guildFest: GuildFestConfig = GuildFestConfig(),
    val hunting: HuntingConfig = HuntingConfig(),
    val gathering: GatheringConfig = GatheringConfig(),
    val darknestWar: DarknestWarConfig = DarknestWarConfig(),
    val developmentTroops: DevelopmentTroopsConfig = DevelopmentTroopsConfig(),
    val resourceSupply: ResourceSupplyConfig = ResourceSupplyConfig(),
    val familiars: FamiliarsConfig = FamiliarsConfig(),
    val cargoColosseum: CargoColosseumConfig = CargoColosseumConfig(),
    val gearBag: GearBagConfig = GearBagConfig(),
    val eventsKvK: EventsKvKConfig = EventsKvKConfig(),
    val dailyTasks: DailyTasksConfig = DailyTasksConfig()
)
