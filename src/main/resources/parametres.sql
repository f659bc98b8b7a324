-- Settings read by the mail service: the rows of module MAIL are SENDER, LOGIN, HOST, PORT,
-- PASSWORD, HOST_IMAP and PORT_IMAP.
create table if not exists parametres (
  identifiant varchar(255) not null,
  valeur text,
  module varchar(255) not null,
  primary key (identifiant, module)
);
