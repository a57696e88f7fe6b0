-- Stand-in for the host's protocol tables, with a few sample rows.
CREATE TABLE protentry (
    protid integer PRIMARY KEY,
    action varchar(20),
    actionsuppl varchar(255),
    zeitstempel timestamp DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE protobjs (
    protobjsid integer PRIMARY KEY,
    protid integer REFERENCES protentry(protid),
    tabelle varchar(64),
    tabpk varchar(64)
);
INSERT INTO protentry (protid, action, actionsuppl) VALUES
    (1, 'I', 'new'), (2, 'U', 'title'), (3, 'U', 'name'), (4, 'D', NULL);
INSERT INTO protobjs (protobjsid, protid, tabelle, tabpk) VALUES
    (1, 1, 'veranstaltung', '42'), (2, 2, 'einrichtung', '7'), (3, 3, 'ueberschrift', '3'), (4, 4, 'person', '9');
