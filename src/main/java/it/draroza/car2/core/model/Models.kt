package it.draroza.car2.core.model
