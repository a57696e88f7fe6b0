-- The last protentry.protid sent to each target, as DBLastResultRecordService reads and writes it.
CREATE TABLE IF NOT EXISTS targetlastentrysent (
    targetid varchar(255) NOT NULL UNIQUE,
    lastentryid bigint NOT NULL
);
