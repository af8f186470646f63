-- Tabelas do sistema de gestão lidas e gravadas pelo pix
CREATE TABLE IF NOT EXISTS monitmen (
    pasta_gravacao VARCHAR(255) NOT NULL DEFAULT '',
    caminho_bitmaps VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS confpix (
    codigo INT NOT NULL PRIMARY KEY,
    regra INT NOT NULL DEFAULT 0,
    razao_social VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS regpag (
    recnum INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_cobranca INT NOT NULL,
    matricula INT NOT NULL DEFAULT 0,
    descricao VARCHAR(100) NOT NULL DEFAULT '',
    responsavel VARCHAR(100) NOT NULL DEFAULT '',
    cpf_responsavel VARCHAR(14) NOT NULL DEFAULT '',
    valor_a_pagar DECIMAL(12,2) NOT NULL DEFAULT 0,
    valor_pix DECIMAL(12,2) NOT NULL DEFAULT 0,
    valor_pago DECIMAL(12,2) NOT NULL DEFAULT 0,
    vencimento DATE,
    data_valid_id DATE,
    data_pagamento DATE,
    data_liquidacao DATE,
    situacao CHAR(1) NOT NULL DEFAULT 'N',
    config_pix INT NOT NULL DEFAULT 0,
    pix VARCHAR(512) NOT NULL DEFAULT '',
    local_pix VARCHAR(255) NOT NULL DEFAULT '',
    imagem_pix VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS pix_transacoes (
    id_cobranca INT NOT NULL PRIMARY KEY,
    status CHAR(1) NOT NULL DEFAULT '',
    location VARCHAR(255) NOT NULL DEFAULT '',
    valor_pix DECIMAL(12,2) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS pix_transacoes_anteriores (
    id_cobranca INT NOT NULL,
    ordem INT NOT NULL,
    pix VARCHAR(512) NOT NULL DEFAULT '',
    PRIMARY KEY (id_cobranca, ordem)
);
