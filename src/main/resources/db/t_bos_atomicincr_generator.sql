CREATE TABLE IF NOT EXISTS t_bos_atomicincr_generator (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(255) NOT NULL,
    fvalue BIGINT NOT NULL DEFAULT 0,
    fcreatorid BIGINT NOT NULL DEFAULT 0,
    fmodifierid BIGINT NOT NULL DEFAULT 0,
    fcreatetime DATETIME,
    fmodifytime DATETIME
);
CREATE UNIQUE INDEX IF NOT EXISTS idx_bos_atomicincr_fkey ON t_bos_atomicincr_generator (fkey);
